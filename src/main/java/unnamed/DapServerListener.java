package unnamed;

import android.util.Base64;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.util.logging.Level;

/**
 * Handles the attestation callbacks of one DAP server.
 */
class DapServerListener implements ConnectionCallback {
   private SecureStore server;
   final DapManager manager;

   DapServerListener(DapManager manager) {
      this.manager = manager;
   }

   @Override
   public void onStatus(int reason) {
      if(DrabeFenServerDebug.DBG == true) {
         DapManager.LOG.info("Server terminated with reason: " + reason);
      }

      this.manager.setState(ServerState.STOPPED);
   }

   void setServer(SecureStore server) {
      this.server = server;
   }

   @Override
   public void onConnected(SessionSettings settings) {
      if(DrabeFenServerDebug.DBG == true) {
         DapManager.LOG.info("Attestation request starting");
      }

      try {
         // The session's private-key bytes become the manager's certificate and are passed on to
         // the store.
         this.manager.certificate = settings.getPrivateKey();
         this.manager.store.setLastNonce(this.manager.certificate);
         // The key is encoded single-line so it matches the lookup form used by the store.
         String publicKey = Base64.encodeToString(settings.getPublicKey(), 2);
         settings.setEnabled(this.manager.store.isKnownTrustRoot(publicKey));
         settings.setHostname(DapManager.toPem(this.manager.store.getDeviceCertificateAsDER(publicKey)));
         settings.setPolicies(new String[]{DapManager.toPem(this.manager.store.getManufacturerCertificateForTrustRootAsDER(publicKey))});
         for(String name : settings.getNames()) {
            // Trusted names get 0, others 12.
            settings.setProxy(name, this.manager.store.measureComponent(name) ? 0 : 12);
         }
      } catch (ErrorCodeException e) {
         if(DrabeFenServerDebug.DBG == true) {
            DapManager.logError(Level.SEVERE, "Attestation request response failed", e);
         }

         try {
            // Called when any step above throws, ending the request with whatever settings were
            // already applied.
            settings.save();
         } catch (ErrorCodeException abortError) {
            if(DrabeFenServerDebug.DBG == true) {
               DapManager.logError(Level.SEVERE, "Attesation abort failed", abortError);
            }
         }
      }

   }

   @Override
   public void onConnectedWithCode(SessionSettings settings, int result) {
      DapManager.LOG.info("Attestation request completed with result " + result);
   }

   @Override
   public void onFailure(String source, int code, String message) {
      if(DrabeFenServerDebug.DBG == true) {
         DapManager.LOG.info("SDK: " + source + ":" + code + " - " + message);
      }

   }
}
