package unnamed;

/**
 * Thrown when the remote control service is missing or a call to it fails.
 */
public class RemoteControlException extends Exception {
}
