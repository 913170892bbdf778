package unnamed;

import android.os.Binder;
import android.util.Log;

import com.velnenor.drabefen.vncserver.service.VncServerService;

import java.util.List;
import java.util.Set;

/**
 * Binder exposing server control to clients; every call delegates to the held service's static
 * accessors.
 */
public class VncServerBinder
       extends Binder
       implements VncServerController {
   final VncServerService service;

   private VncServerBinder(VncServerService service) {
      super();
      this.service = service;
   }

   /**
    * The tag parameter is accepted but not stored.
    */
   public VncServerBinder(VncServerService vncServerService, AccessTag tag) {
      super();
      service = vncServerService;
   }

   @Override
   public void stop() {
      VncServerService.stopServer(service);
   }

   @Override
   public void setMode(int i) {
      VncServerService.getDisplayController(service).removeAppState(i);
   }

   @Override
   public void setConfig(ApplicationManager applicationManager) {
      VncServerService.getInputManager(service).setResolver(applicationManager);
   }

   @Override
   public void setAddress(String str) {
      VncServerService.setServerAddress(service, str, false);
   }

   @Override
   public void configure(String str, int i, int i2, List list) {
      VncServerService.getInputManager(service).putPackageState(str, i, i2, list);
   }

   @Override
   public void setEventMappings(List list) {
      VncServerService.getInputManager(service).setOverrides(list);
   }

   @Override
   public void setAllowedClients(Set set) {
      VncServerService.getInputManager(service).setAllowedIds(set);
   }

   @Override
   public void setListener(VncServerListener vncServerListener) {
      // Null listeners are ignored so the listener collection never holds null.
      if (vncServerListener != null) {
         VncServerService.getListeners(service).add(vncServerListener);
      }
   }

   @Override
   public boolean tryAcceptConnection(boolean running, boolean secondary) {
      boolean previousRunning = VncServerService.getRunningFlag(service);
      boolean previousSecondary = VncServerService.getSecondaryFlag(service);
      VncServerService.setRunningFlag(service, running);
      VncServerService.setSecondaryFlag(service, secondary);
      // Both flags must be set before applying, since applyFlags reads them together.
      if (!VncServerService.applyFlags(service)) {
         // Restore the previous flags when the new ones could not be applied
         VncServerService.setRunningFlag(service, previousRunning);
         VncServerService.setSecondaryFlag(service, previousSecondary);
         return false;
      }
      return true;
   }

   @Override
   public ServerState2 getState() {
      return VncServerService.getServerState(service);
   }

   @Override
   public void removeListener(VncServerListener vncServerListener) {
      if (vncServerListener != null) {
         VncServerService.getListeners(service).remove(vncServerListener);
      }
   }

   @Override
   public void start3() {
      VncServerService.getHandler(service).post(new ServiceStopRunnable(this));
   }

   @Override
   public String getListeningAddress() {
      // Returns the absolute path of the log file in app private storage, not a network address.
      return service.getFileStreamPath("VNCMobileServerLog.txt").getAbsolutePath();
   }

   @Override
   public void reset() {
      Log.i("DrabeFenServer", "VNCServerCloseCurrentScreenTopApplication");
      // Closing the top application runs on a new thread so the caller is not blocked.
      new Thread(new CloseTopAppRunnable(this)).start();
   }

   @Override
   public boolean isConnected() {
      return VncServerService.getServerState(service).isRunning();
   }

   @Override
   public int getDriveMode() {
      return VncServerService.getDriveMode(service);
   }

   @Override
   public int getStatus() {
      return VncServerService.getDisplayController(service).getLastFlags();
   }
}
