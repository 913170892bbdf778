package unnamed;

import com.velnenor.drabefen.vncserver.service.VncServerService;

/**
 * Sends the current display configuration and display parameters to one listener; values are read
 * from the service on each call.
 */
class DisplayConfigUpdatedSender
       implements ClientCallback2 {
   final VncServerEventHandler holder;

   DisplayConfigUpdatedSender(VncServerEventHandler vncServerEventHandler) {
      holder = vncServerEventHandler;
   }

   @Override
   public void notifyClient(VncServerListener vncServerListener) {
      VncServerListener listener = vncServerListener;
      listener.displayConfigurationUpdatedCb(VncServerService.getClientDisplayConfiguration(holder.service), VncServerService.getScreenRect(holder.service));
   }
}
