/*
 * Callback that tells a listener the framebuffer is unblocked, passing the stored index unchanged
 * to fbUnblockedCb.
 */
package unnamed;

import com.velnenor.drabefen.vncserver.service.VncServerService;

public class FbUnblockedNotifier implements ClientCallback2 {
    final VncServerService service;
    final int index;

    public FbUnblockedNotifier(VncServerService service, int index) {
        this.service = service;
        this.index = index;
    }

    @Override
    public void notifyClient(VncServerListener listener) {
        listener.fbUnblockedCb(this.index);
    }
}
