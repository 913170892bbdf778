/*
 * Abstract session: start, stop, open an update channel for a request, and load a file's bytes;
 * loading, start and stop may throw ErrorCodeException.
 */
package unnamed;

public abstract class VncSession {
    public abstract RectUpdater openSession(RequestInfo requestInfo, RectUpdateListener listener);
    public abstract byte[] loadBytes(String filename) throws ErrorCodeException;
    public abstract void start() throws ErrorCodeException;
    public abstract void stop() throws ErrorCodeException;
}
