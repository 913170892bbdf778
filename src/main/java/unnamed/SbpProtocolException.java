/*
 * ErrorCodeException that can also carry a protocol-specific error number, where 0 means none.
 */
package unnamed;

public class SbpProtocolException extends ErrorCodeException {

    public final int sbpError;

    public SbpProtocolException(final int errorCode, final String message) {
        super(errorCode, message);
        sbpError = 0;
    }

    public SbpProtocolException(final int errorCode) {
        super(errorCode);
        sbpError = 0;
    }

    public SbpProtocolException(final int errorCode, final int sbpError) {
        super(errorCode);
        this.sbpError = sbpError;
    }

    @Override
    public String toString() {
        // For example, errorCode 5 with no message and sbpError 0x1F gives "Error 5: SBP protocol
        // error 0x1f".
        return "Error " + errorCode +
                (getMessage() != null ? ": " + getMessage() : "") +
                (sbpError != 0 ? ": SBP protocol error 0x" + Integer.toHexString(sbpError) : "");
    }
}
