/*
 * Drives a once-per-second polling loop on the service's mirroring Handler through message 1. Each
 * tick checks whether protected content is shown. If so, and the VNC server exists without a
 * connected client, the server is reset. The loop keeps itself alive by re-posting message 1 and
 * stops once the service's mirroring handler is null. Removing and posting messages both happen
 * under the service's mirroring lock.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.velnenor.drabefen.service.DrabeFenServerDebug;
import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

public class MirroringHandler implements Handler.Callback {
    final TmServerDeviceService service;

    private MirroringHandler( TmServerDeviceService service ) {
        this.service = service;
    }

    // The second argument is ignored.
    public MirroringHandler( TmServerDeviceService service, UpnpStartTask startTask ) {
        this( service );
    }

    @Override
    public boolean handleMessage(Message msg) {
        // message 1 checks for protected content and re-schedules itself every second
        if (msg.what == 1) {
            if ( TmServerDeviceService.getProtectedContent( service ).isProtectedContentShown(service.getApplicationContext()) ) {
                try {
                    VncServerController vncServer = TmServerDeviceService.getVncServer( service );
                    if ( vncServer != null ){
                        if ( !vncServer.isConnected() ) {
                            // Pending ticks are cleared before the reset; the reset itself runs
                            // outside the lock.
                            synchronized ( TmServerDeviceService.getMirroringLock( service ) ) {
                                if ( TmServerDeviceService.getMirroringHandler( service ) != null ) {
                                    TmServerDeviceService.getMirroringHandler( service ).removeMessages(1);
                                }
                            }

                            vncServer.reset();
                        }
                    }
                } catch ( Exception e ) {
                    // Exceptions from the check or the reset are logged and do not stop the
                    // re-scheduling below.
                    if ( DrabeFenServerDebug.DBG_INSECURE ) {
                        TmServerDeviceService.getLogger().severe( "MirroringHandlerCallback: Exception[" + e.toString() + "]" );
                    } else if ( DrabeFenServerDebug.DBG ) {
                        TmServerDeviceService.getLogger().severe( "MirroringHandlerCallback: Exception[" + e.getClass().getSimpleName() + "]" );
                    }
                }
            }

            synchronized ( TmServerDeviceService.getMirroringLock( service ) ) {
                // Removing before posting leaves a single message 1 queued after each tick, so
                // repeated handling does not multiply the ticks.
                if ( TmServerDeviceService.getMirroringHandler( service ) != null ) {
                    TmServerDeviceService.getMirroringHandler( service ).removeMessages(1);
                    TmServerDeviceService.getMirroringHandler( service ).sendEmptyMessageDelayed(1,  1000L);
                }
            }
        }
        // Every message is reported as handled, including other what values, which are otherwise
        // ignored.
        return true;
    }
}
