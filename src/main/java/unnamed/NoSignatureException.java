package unnamed;

/**
 * A file has no signature.
 */
public class NoSignatureException extends Exception {
    public NoSignatureException(String fileName) {
        super("File has no signature: " + fileName);
    }
}
