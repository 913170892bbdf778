package unnamed;

public class EmbeddedBlobs {
	// Embedded key store data (key alias, password, private key and certificate chain); placeholder
	private static final byte[] blob = {};
	/**
	 * Returns the shared array itself, so caller writes affect all callers.
	 */
	public static byte[] getBlob() {
		return blob;
	}
}
