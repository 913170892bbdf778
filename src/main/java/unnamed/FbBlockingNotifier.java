/*
 * Callback that forwards one framebuffer blocking notification, the affected rectangle and its
 * reason, to a listener. The same Rect object reaches every listener, so a change made by one is
 * seen by the next.
 */
package unnamed;

import android.graphics.Rect;

import com.velnenor.drabefen.vncserver.service.VncServerService;

public class FbBlockingNotifier implements ClientCallback2 {
    final VncServerService service;
    final Rect rect;
    final FramebufferBlockingNotification reason;

    public FbBlockingNotifier(VncServerService service, Rect rect, FramebufferBlockingNotification reason) {
        this.service = service;
        this.rect = rect;
        this.reason = reason;
    }

    @Override
    public void notifyClient(VncServerListener listener) {
        listener.fbBlockingNotificationReceivedCb(this.rect, this.reason);
    }

}
