package unnamed;

public class EmbeddedData {
	// Alternative DAP blob (embedded key store data); not in this tree
	private static final byte[] data = {};

	public static byte[] getEmbeddedData() {
		return data;
	}
}
