/*
 * Marks the UPnP device as started by clearing the starting flag and setting the running flag.
 * Both changes happen under the service's monitor, so other code locked on the service never sees
 * them half-updated.
 */
package unnamed;

import com.velnenor.drabefen.service.DrabeFenServerDebug;
import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

public class UpnpStartTask implements Runnable {

    final TmServerDeviceService service;

    public UpnpStartTask( TmServerDeviceService service ) {
        this.service = service;
    }

    @Override
    public void run() {
        synchronized ( service ) {
            if ( DrabeFenServerDebug.DBG ) {
                TmServerDeviceService.getLogger().info( "UPnP Device has started" );
            }

            TmServerDeviceService.setUpnpStarting( service, false );
            TmServerDeviceService.setUpnpRunning( service, true );
        }
    }
}
