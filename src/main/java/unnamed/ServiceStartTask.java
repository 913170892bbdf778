/*
 * Runnable that calls performStart on the service from whichever thread runs it.
 */
package unnamed;

import com.velnenor.drabefen.vncserver.service.VncServerService;

public class ServiceStartTask implements Runnable {
    final VncServerService service;

    public ServiceStartTask(VncServerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        VncServerService.performStart(this.service);
    }
}
