/*
 * Checked exception carrying a numeric code, an optional message and an optional cause; getMessage
 * always adds the code.
 */
package unnamed;

public class ProtocolException2 extends Exception {
    public int code;
    public Exception cause;

    public ProtocolException2(int code) {
        this.code = code;
    }

    public ProtocolException2(int code, Exception cause) {
        this(code, null, cause);
    }

    public ProtocolException2(int code, String message) {
        this(code, message, null);
    }

    public ProtocolException2(int code, String message, Exception cause) {
        super(message == null && cause != null ? cause.getMessage() : message, cause);
        this.code = code;
        this.cause = cause;
    }

    /**
     * Chosen when the argument's static type is Throwable rather than Exception. The cause field
     * then stays null, while the superclass still records throwable as its cause.
     */
    public ProtocolException2(int code, String message, Throwable throwable) {
        super(message == null ? throwable.getMessage() : message, throwable);
        this.code = code;
        this.cause = null;
    }

    public ProtocolException2(int code, Throwable throwable) {
        this(code, null, throwable);
    }

    /**
     * Example: code 44 with no message gives "Code 44", and the message "bad" gives "bad (Code
     * 44)".
     */
    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (message == null) {
            message = "Code " + this.code;
        } else {
            message = message + " (Code " + this.code + ")";
        }
        return message;
    }
}
