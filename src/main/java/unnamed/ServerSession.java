package unnamed;

/**
 * Class corresponding to the VNC Application for which connections can be made.
 */
public interface ServerSession {
    /**
     * Opens a transport for the given parser and callback.
     */
    Transport openSession(CommandParser parser, BearerCallback callback);
    ServerInfo2 getServerInfo();
}
