package unnamed;

/**
 * An {@link ErrorCodeException} is an {@link Exception} with an error code indicating the type of error.
 */
public class ErrorCodeException extends Exception {

    /**
     * Error code.
     */
    public final int errorCode;

    /**
     * Constructor.
     *
     * @param errorCode The error code.
     */
    public ErrorCodeException(final int errorCode) {
        super();
        this.errorCode = errorCode;
    }

    /**
     * Constructor.
     *
     * @param errorCode The error code.
     * @param message   The error message.
     */
    public ErrorCodeException(final int errorCode, final String message) {
        super(message);
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // Prints the code first, then the standard exception text with its message.
        return "Error " + errorCode + ": " + super.toString();
    }
}
