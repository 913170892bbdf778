package unnamed;

import com.velnenor.drabefen.vncserver.service.VncServerService;

/**
 * Marks a stop as requested before stopping the server, so code reacting to the stop can see the
 * flag.
 */
class ServiceStopRunnable
       implements Runnable {
   final VncServerBinder binder;

   ServiceStopRunnable(VncServerBinder vncServerBinder) {
      binder = vncServerBinder;
   }

   @Override
   public void run() {
      VncServerService.setStopRequested(binder.service, true);
      binder.service.session.stop();
   }
}
