package unnamed;

import com.velnenor.drabefen.service.DrabeFenServerDebug;
import com.velnenor.drabefen.vncserver.service.VncServerService;

/**
 * Callback telling a listener the VNC session disconnected; the listener is logged first only in
 * debug builds.
 */
class DisconnectCallback
       implements ClientCallback2 {
   final VncServerEventHandler holder;

   DisconnectCallback(VncServerEventHandler vncServerEventHandler) {
      holder = vncServerEventHandler;
   }

   @Override
   public void notifyClient(VncServerListener vncServerListener) {
      // Logging runs before the callback so the entry appears even if the listener throws.
      if (DrabeFenServerDebug.DBG) {
         VncServerService.getLogger().info("disconnectedCb: " + vncServerListener);
      }
      vncServerListener.disconnectedCb();
   }
}
