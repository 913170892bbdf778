package unnamed;

/**
 * Callback a bearer gets when it opens a connection (ServerSession.openSession).
 */
public interface BearerCallback {
}
