package unnamed;

public class BlobHolder {
	// Built-in DAP blob (embedded key store data); not in this tree
	private static final byte[] data = {};

	public static byte[] getData() {
		return data;
	}
}
