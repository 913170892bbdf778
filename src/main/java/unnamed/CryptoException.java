/*
 * Checked exception carrying an integer error code, with or without a message.
 */
package unnamed;

public class CryptoException extends Exception {
    public final int code;

    public CryptoException(int code) {
        this.code = code;
    }

    public CryptoException(int code, String message) {
        super(message);
        this.code = code;
    }
}
