/*
 * Marks the UPnP device as stopped and stops the service's servers under the service's monitor. If
 * the starting flag is still set at that point, it clears the flag and starts the UPnP server
 * again. The stop is then followed by a restart within the same locked section, so other code
 * locked on the service sees either both or neither.
 */
package unnamed;

import com.velnenor.drabefen.service.DrabeFenServerDebug;
import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

public class UpnpStopTask implements Runnable {

    final TmServerDeviceService service;

    public UpnpStopTask( TmServerDeviceService service ) {
        this.service = service;
    }

    @Override
    public void run() {
        synchronized ( service ) {
            if ( DrabeFenServerDebug.DBG ) {
                TmServerDeviceService.getLogger().info( "UPnP Device has stopped" );
            }

            TmServerDeviceService.setUpnpRunning( service, false );
            TmServerDeviceService.stopServers( service );

            if ( TmServerDeviceService.isUpnpStarting( service ) ) {
                if ( DrabeFenServerDebug.DBG ) {
                    TmServerDeviceService.getLogger().info( "UPnP Device is being restarted" );
                }

                TmServerDeviceService.setUpnpStarting( service, false );
                TmServerDeviceService.startUpnpServer( service );
            }
        }
    }
}
