package unnamed;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.util.List;

/**
 * Receives session callbacks and attaches matching registered services to the server's session.
 */
class CdbListener implements SessionListener {
   final CdbServer server;

   CdbListener(CdbServer server) {
      this.server = server;
   }

   @Override
   public void onConnected() {
   }

   @Override
   public void onMessage(int sessionId, int result, List supported) {
      if(DrabeFenServerDebug.DBG == true) {
         CdbServer.LOG.info("services supported");
      }

      // Only names present in the server's services table are connected; unknown names are
      // ignored.
      for(RequestInfo info : (List<RequestInfo>) supported) {
         if(DrabeFenServerDebug.DBG == true) {
            CdbServer.LOG.info(info.getName());
         }

         SbpService service;
         synchronized(this.server.services) {
            service = (SbpService) this.server.services.get(info.getName());
         }

         if(service != null) {
            // Holds the server lock so cdb cannot be swapped or stopped while a service opens its
            // session on it.
            synchronized(this.server) {
               service.connect(info, this.server.cdb);
            }
         }
      }

   }

   @Override
   public void onEvent(int status, Object data) {
      (new CdbStatusThread(this, status)).start();
   }

   @Override
   public void onError(String source, int level, String message) {
      if(DrabeFenServerDebug.DBG == true) {
         // Lower level means more severe: below 10 is severe, below 30 warning, below 100 info,
         // else fine.
         if(level < 10) {
            CdbServer.LOG.severe(source + ":" + message);
         } else if(level < 30) {
            CdbServer.LOG.warning(source + ":" + message);
         } else if(level < 100) {
            CdbServer.LOG.info(source + ":" + message);
         } else {
            CdbServer.LOG.fine(source + ":" + message);
         }
      }

   }

   @Override
   public void onResponse(int sessionId, int result, List supported) {
   }
}
