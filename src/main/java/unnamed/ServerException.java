package unnamed;

/**
 * Thrown when the remote control service refuses to open the framebuffer.
 */
public class ServerException extends Exception {
}
