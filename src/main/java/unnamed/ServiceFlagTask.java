/*
 * Runnable that applies a captured enabled flag to the service through applyEnabled, on whatever
 * thread runs it.
 */
package unnamed;

import com.velnenor.drabefen.vncserver.service.VncServerService;

public class ServiceFlagTask implements Runnable {
    final VncServerService service;
    final boolean enabled;

    public ServiceFlagTask(VncServerService service, boolean enabled) {
        this.service = service;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        VncServerService.applyEnabled(this.service, this.enabled);
    }

}
