package unnamed;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * One remote service bound to a CDB session. The on* methods are empty hooks for subclasses.
 */
public class SbpService {
   static final Logger LOG = Logger.getLogger("com.lantarex.drabefen.cdb.sbp");
   protected RectUpdater connection;
   Hashtable handlers;
   String serviceName;

   public String getName() {
      return this.serviceName;
   }

   public void onRequestError(int code) {
   }

   public void onConnected() {
   }

   public void onResponse(int value) {
   }

   public void onStopped() {
   }

   void connect(RequestInfo info, VncSession session) {
      if(DrabeFenServerDebug.DBG == true) {
         LOG.info(this.serviceName + " connecting");
      }

      // Replaces any earlier connection; onConnected runs only after the connection is stored.
      this.connection = session.openSession(info, new SbpServiceListener(this));
      this.onConnected();
   }

   public void onStatus(int objectUid) {
   }

   public void start() {
      // Does nothing before connect or after disconnect, when the connection is null.
      if(this.connection != null) {
         if(DrabeFenServerDebug.DBG == true) {
            LOG.info(this.serviceName + " starting remote service");
         }

         this.connection.start();
      }

   }

   public void onAlive() {
   }

   public void stop() {
      if(this.connection != null) {
         if(DrabeFenServerDebug.DBG == true) {
            LOG.info(this.serviceName + " stopping remote service");
         }

         this.connection.stop();
      }

   }

   public void onDenied() {
   }

   public void disconnect() {
      if(DrabeFenServerDebug.DBG == true) {
         LOG.info(this.serviceName + " disconnected");
      }

      // Cleared before onStopped so the hook sees the service as already unbound.
      this.connection = null;
      this.onStopped();
   }

   public SbpService(String serviceName) {
      this.serviceName = serviceName;
      this.handlers = new Hashtable();
   }
}
