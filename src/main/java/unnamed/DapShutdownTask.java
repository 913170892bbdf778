/*
 * Removes the interface registered for one application identifier and then, if a DAP server
 * exists, stops its servers for that identifier. Both steps run while holding the service's
 * monitor, so they do not interleave with other code locked on the service.
 */
package unnamed;

import com.velnenor.drabefen.service.DrabeFenServerDebug;
import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

public class DapShutdownTask implements Runnable {

    final TmServerDeviceService service;
    final String appId;

    public DapShutdownTask( TmServerDeviceService service, String appId ) {
        this.service = service;
        this.appId = appId;
    }

    @Override
    public void run() {
        synchronized ( service ) {
            TmServerDeviceService.removeInterface( service, appId );
            if (TmServerDeviceService.getDapServer( service ) != null) {
                if ( DrabeFenServerDebug.DBG ) {
                    TmServerDeviceService.getLogger().info("Shutting down existing DAP Server for "+appId);
                }
                TmServerDeviceService.getDapServer( service ).stopServers(appId);
            }
        }
    }
}
