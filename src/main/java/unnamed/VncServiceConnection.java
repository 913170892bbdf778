/*
 * Connects the device service to its bound controller: on connect it stores and configures the
 * controller under the service's lock, then wakes waiters; on disconnect it drops the controller,
 * clears the connected flag and calls refreshDrmPlayback.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velnenor.drabefen.service.DrabeFenServerDebug;
import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

public class VncServiceConnection implements ServiceConnection {

    final TmServerDeviceService service;

    private VncServiceConnection(TmServerDeviceService service) {
        this.service = service;
    }

    // Lets callers outside this class reach the private constructor; the marker is not used.
    public VncServiceConnection(TmServerDeviceService service, ServiceAccessMarker marker) {
        this(service);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Setup holds the device service's monitor, so threads synchronizing on it never see a
        // half-configured controller.
        synchronized (this.service) {
            // The binder is cast directly, so binding only works when the service returns a
            // VncServerController instance.
            TmServerDeviceService.setVncServer(this.service, (VncServerController) service);
            TmServerDeviceService.setConnecting(this.service, false);
            // Hands the application list to the new controller (it resolves app ids for the
            // context information) before the callback is replaced.
            if (TmServerDeviceService.getApplicationManager(this.service) != null) {
                TmServerDeviceService.getVncServer(this.service).setConfig(TmServerDeviceService.getApplicationManager(this.service));
            }
            TmServerDeviceService.setVncServerCallback(this.service, new TmServerCallback(this.service));
            TmServerDeviceService.getVncServer(this.service).setEventMappings(TmServerDeviceService.getClientDevice(this.service).getApplicationList());
            // Reads back the callback stored just above; that store must stay first or the old
            // callback would be registered.
            TmServerDeviceService.getVncServer(this.service).setListener(TmServerDeviceService.getVncServerCallback(this.service));
        }
        synchronized (this.service) {
            // Wakes threads blocked in wait on the device service once the controller is in place.
            this.service.notifyAll();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        if (DrabeFenServerDebug.DBG) {
            TmServerDeviceService.getLogger().info("Service unbound");
        }
        TmServerDeviceService.setVncServer(this.service, null);
        TmServerDeviceService.setConnected(this.service, false);
        TmServerDeviceService.refreshDrmPlayback(this.service);
    }

}
