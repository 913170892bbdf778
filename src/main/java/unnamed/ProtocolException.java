/*
 * Checked exception with an integer code. Without a message, its text is Error followed by the
 * code.
 */
package unnamed;

public class ProtocolException extends Exception {
    public final int code;

    public ProtocolException(int code) {
        super("Error " + code);
        this.code = code;
    }

    public ProtocolException(int code, String message) {
        super(message);
        this.code = code;
    }
}
