/*
 * Callbacks through which BlockingManager reports unblocked apps, state changes, orientation
 * requests, added blocks, handled notifications and focus changes.
 */
package unnamed;

import android.graphics.Rect;

public interface BlockingListener
{
    void onAppUnblocked(int appId);

    void onAppStateChanged(int appId);

    void onOrientationChanged(int orientation);

    void onBlockingHandled(FramebufferBlockingNotification framebufferBlockingNotification);

    void onBlockingAdded(FramebufferBlockingNotification framebufferBlockingNotification, Rect rect);

    void onFocusChanged();
}
