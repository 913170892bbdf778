/*
 * Callback that passes its stored error code to a listener's errorCb; the same instance can be
 * applied to each listener in turn.
 */
package unnamed;

import com.velnenor.drabefen.vncserver.service.VncServerService;

public class ErrorNotifier implements ClientCallback2 {
    final VncServerService service;
    final int errorCode;

    public ErrorNotifier(VncServerService service, int errorCode) {
        this.service = service;
        this.errorCode = errorCode;
    }

    @Override
    public void notifyClient(VncServerListener listener) {
        listener.errorCb(errorCode);
    }
}
