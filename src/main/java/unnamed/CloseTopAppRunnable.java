package unnamed;

import com.velnenor.drabefen.vncserver.service.VncServerService;

/**
 * Closes the current top application through the service, using its server; run on a separate
 * thread.
 */
class CloseTopAppRunnable
       implements Runnable {
   final VncServerBinder binder;

   CloseTopAppRunnable(VncServerBinder vncServerBinder) {
      binder = vncServerBinder;
   }

   @Override
   public void run() {
      VncServerBinder owner = binder;
      VncServerService.closeTopApplication(owner.service, owner.service.session);
   }
}
