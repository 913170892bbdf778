/*
 * Callbacks a client host implements for lifecycle, status, size, window, mode, message and
 * package events, plus launch and block queries.
 */
package unnamed;

public interface ClientListener2 {
    void onStarted();

    void onStatusChanged(int status);

    void onSizeChanged(int width, int height);

    void onRectChanged(int window, int state, int extra);

    void onMessage(ClientInfo message);

    boolean canLaunch(String pkg);

    void onStopped();

    void onModeChanged(int mode);

    boolean isBlocked(String pkg);

    void onPackageAdded(String pkg);

    void onPackageRemoved(String pkg);
}
