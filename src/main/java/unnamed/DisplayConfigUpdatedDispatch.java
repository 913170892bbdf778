/*
 * Reports a display configuration change; it stores no payload, so notifyClient reads the client
 * display configuration and screen rectangle from the handler's service at call time.
 */
package unnamed;

import com.velnenor.drabefen.vncserver.service.VncServerService;

class DisplayConfigUpdatedDispatch
implements ClientCallback2 {
    final VncServerEventHandler handler;

    DisplayConfigUpdatedDispatch(VncServerEventHandler vncServerEventHandler) {
        this.handler = vncServerEventHandler;
    }

    @Override
    public void notifyClient(VncServerListener vncServerListener) {
        vncServerListener.displayConfigurationUpdatedCb(VncServerService.getClientDisplayConfiguration(this.handler.service), VncServerService.getScreenRect(this.handler.service));
    }
}
