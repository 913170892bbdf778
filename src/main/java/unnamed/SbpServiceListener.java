package unnamed;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

/**
 * Routes CDB responses for one service to its hooks and logs.
 */
class SbpServiceListener implements RectUpdateListener {
   final SbpService service;

   SbpServiceListener(SbpService service) {
      this.service = service;
   }

   @Override
   public void onStatus(ClientRequest request, int response) {
      if(DrabeFenServerDebug.DBG == true) {
         SbpService.LOG.info(this.service.serviceName + " serviceResponse 0x" + Integer.toHexString(response));
      }

      // Response 1 reports alive, 2 denied; other codes are only logged.
      if(response == 1) {
         this.service.onAlive();
      } else if(response == 2) {
         this.service.onDenied();
      }

   }

   @Override
   public void onData(ClientRequest request, byte[] payload) {
      if(DrabeFenServerDebug.DBG == true) {
         SbpService.LOG.info(this.service.serviceName + " received servicePayload");
      }

   }

   @Override
   public void onStart(RectUpdater updater) {
      try {
         // Sends request 0 as soon as the service starts, logged as the SERVICEALIVE request.
         updater.onUpdate(0);
      } catch (ErrorCodeException e) {
         SbpService.LOG.severe(this.service.serviceName + " Could not issue SERVICEALIVE request");
      }

   }

   @Override
   public void onRowStart(RectUpdater updater, int objectUid) {
      if(DrabeFenServerDebug.DBG == true) {
         SbpService.LOG.info(this.service.serviceName + " setResponse to object UID 0x" + Integer.toHexString(objectUid));
      }

   }

   @Override
   public void onRect(RectUpdater updater, int objectUid, int value) {
      this.service.onResponse(value);
   }

   @Override
   public void onFillRect(RectUpdater updater, int objectUid, int command, int errorSource, int sbpError) {
      // Source 13 is logged as a local error and 14 as a remote error, both with the SBP code.
      // Anything else logs the source itself as a CDB error.
      if(errorSource == 13) {
         SbpService.LOG.warning(this.service.serviceName + " local SBP requestError to 0x" + Integer.toHexString(objectUid) + ":0x" + Integer.toHexString(sbpError));
      } else if(errorSource == 14) {
         SbpService.LOG.warning(this.service.serviceName + " remote SBP requestError to 0x" + Integer.toHexString(objectUid) + ":0x" + Integer.toHexString(sbpError));
      } else {
         SbpService.LOG.warning(this.service.serviceName + " CDB requestError to 0x" + Integer.toHexString(objectUid) + ":0x" + Integer.toHexString(errorSource));
      }

   }

   @Override
   public void onImageRect(RectUpdater updater, int command, int objectUid, byte[] data) {
      if(DrabeFenServerDebug.DBG == true) {
         SbpService.LOG.info(this.service.serviceName + " getResponse to object UID 0x" + Integer.toHexString(objectUid));
      }

      // The object UID is boxed as the Integer key; UIDs with no holder are skipped but onStatus
      // still fires.
      ByteValueHolder holder = (ByteValueHolder) this.service.handlers.get(objectUid);
      if(holder != null) {
         holder.setBytes(data);
      }

      this.service.onStatus(objectUid);
   }

   @Override
   public void onRowEnd(RectUpdater updater, int code) {
      this.service.onRequestError(code);
   }

   @Override
   public void onRawRect(RectUpdater updater, int objectUid, int command, byte[] challenge) {
      try {
         // Answers the challenge with a fixed code and an empty payload; the challenge bytes are
         // not used.
         this.service.connection.writeRect(objectUid, command, 268435458, new byte[0]);
      } catch (ErrorCodeException e) {
         SbpService.LOG.severe(this.service.serviceName + " Response to AuthChallenge failed with error " + e.toString());
      }

   }
}
