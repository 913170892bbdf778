package unnamed;

/**
 * Base type for sessions created by the factory below.
 */
public abstract class VncSession {
    public abstract RectUpdater openSession(RequestInfo requestInfo, RectUpdateListener listener);
    public abstract byte[] loadBytes(String filename);
    public abstract void start();
    public abstract void stop();
}
