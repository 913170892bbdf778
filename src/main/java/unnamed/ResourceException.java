package unnamed;

/**
 * A licence that cannot be read or verified. The detail names the cause and, once known, the
 * licence serial number.
 */
public class ResourceException extends Exception {

    public static final String MESSAGE_0 = "licence start marker not found";
    public static final String MESSAGE_1 = "licence end marker not found";
    public static final String MESSAGE_3 = "invalid licence version";
    public static final String MESSAGE_4 = "bad licence block";
    public static final String MESSAGE_6 = "unknown licence feature";
    public static final String MESSAGE_7 = "truncated licence block";
    public static final String MESSAGE_8 = "trailing data after licence";

    private final HexDigits serialNumber;

    public ResourceException(String message) {
        this(message, null);
    }

    public ResourceException(String message, HexDigits serialNumber) {
        super(message);
        this.serialNumber = serialNumber;
    }

    public String getDetail() {
        if (serialNumber == null) {
            return getMessage();
        }
        return getMessage() + " (serial " + serialNumber + ")";
    }
}
