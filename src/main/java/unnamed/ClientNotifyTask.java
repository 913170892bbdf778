/*
 * Runnable that broadcasts one event: it walks the service's listener set and passes each listener
 * to the stored callback, which picks the listener method to call.
 */
package unnamed;

import com.velnenor.drabefen.vncserver.service.VncServerService;

import java.util.HashSet;

public class ClientNotifyTask implements Runnable {
    final VncServerService service;
    final ClientCallback2 callback;

    public ClientNotifyTask(VncServerService service, ClientCallback2 callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void run() {
        for (VncServerListener listener : (HashSet<VncServerListener>) VncServerService.getListeners(this.service)) {
            this.callback.notifyClient(listener);
        }
    }
}
