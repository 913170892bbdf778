package unnamed;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.util.Vector;

/**
 * Applies a session status off the callback thread, serialized by the server's lock.
 */
class CdbStatusThread extends Thread {
   final int status;
   final CdbListener listener;

   CdbStatusThread(CdbListener listener, int status) {
      this.listener = listener;
      this.status = status;
   }

   @Override
   public void run() {
      synchronized(this.listener.server.lock) {
         if(DrabeFenServerDebug.DBG == true) {
            CdbServer.LOG.info("status " + Integer.toString(this.status));
         }

         this.listener.server.applyState(this.status);
         if(this.status == 3) {
            Vector snapshot;
            synchronized(this.listener.server.services) {
               // Copies the services under their own lock so disconnect callbacks run without
               // holding it.
               snapshot = new Vector(this.listener.server.services.values());
            }

            for(SbpService service : (Vector<SbpService>) snapshot) {
               service.disconnect();
            }
         }

      }
   }
}
