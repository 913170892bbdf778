package unnamed;

import com.velnenor.drabefen.vncserver.service.VncServerService;

/**
 * Relays the current display configuration and parameters to a listener, reading them from the
 * held event handler's service.
 */
class DisplayConfigUpdatedRelay
       implements ClientCallback2 {
   final VncServerEventHandler holder;

   DisplayConfigUpdatedRelay(VncServerEventHandler vncServerEventHandler) {
      holder = vncServerEventHandler;
   }

   @Override
   public void notifyClient(VncServerListener vncServerListener) {
      VncServerListener listener = vncServerListener;
      listener.displayConfigurationUpdatedCb(VncServerService.getClientDisplayConfiguration(holder.service), VncServerService.getScreenRect(holder.service));
   }
}
