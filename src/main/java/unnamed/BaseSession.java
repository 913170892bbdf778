package unnamed;

/**
 * Base of the failures the remote control service reports for a session.
 */
public class BaseSession extends Exception {
}
