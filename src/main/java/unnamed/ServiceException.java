package unnamed;

/**
 * A DHCP server failure; the message carries the numeric code.
 */
public class ServiceException extends Exception {

    public ServiceException(int errorCode) {
        super("Error " + errorCode);
    }
}
