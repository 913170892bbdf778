/*
 * Attaches a VNCMobileServer to its server controller when the service binds, and detaches it when
 * the binding is lost.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velnenor.drabefen.vncserver.activity.VNCMobileServer;

public class VncServerServiceConnection implements ServiceConnection {
    private VncServerServiceConnection(VNCMobileServer vncMobileServer1) {
        server = vncMobileServer1;
    }
    /**
     * The StatusUpdater argument is not kept.
     */
    public VncServerServiceConnection (VNCMobileServer vncMobileServer, StatusUpdater statusupdater) {
        this(vncMobileServer);
    }

    final VNCMobileServer server;
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The controller must be stored first because the later steps read it back through
        // getServerController. onControllerReady runs last, once the listener and state are in
        // place.
        VNCMobileServer.setServerController(server, (VncServerController) service);
        VNCMobileServer.refreshStatus(server);
        VNCMobileServer.getServerController(server).setListener( VNCMobileServer.getCallbackAdapter(server));
        VNCMobileServer.setState(server, VNCMobileServer.getServerController(server).getState());
        VNCMobileServer.onControllerReady(server);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The callback adapter is cleared before the controller, so the server holds neither
        // reference after the disconnect.
        VNCMobileServer.setCallbackAdapter(server, null);
        VNCMobileServer.setServerController(server, null);
    }
}
