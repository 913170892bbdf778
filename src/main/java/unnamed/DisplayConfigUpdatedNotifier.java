package unnamed;

import com.velnenor.drabefen.vncserver.service.VncServerService;

/**
 * Callback that hands each listener the service's current display configuration and display
 * parameters, read at the moment of notification.
 */
class DisplayConfigUpdatedNotifier
       implements ClientCallback2 {
   final VncServerEventHandler holder;

   DisplayConfigUpdatedNotifier(VncServerEventHandler vncServerEventHandler) {
      holder = vncServerEventHandler;
   }

   @Override
   public void notifyClient(VncServerListener vncServerListener) {
      VncServerListener listener = vncServerListener;
      listener.displayConfigurationUpdatedCb(VncServerService.getClientDisplayConfiguration(holder.service), VncServerService.getScreenRect(holder.service));
   }
}
