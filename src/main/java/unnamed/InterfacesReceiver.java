/*
 * Turns any received broadcast into a start or stop command for the service. The choice depends on
 * the service's pending interfaces, not on the incoming intent, whose content is discarded.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

public class InterfacesReceiver extends BroadcastReceiver {

    final TmServerDeviceService service;

    public InterfacesReceiver( TmServerDeviceService service ) {
        this.service = service;
    }

    @Override
    public void onReceive( Context context, Intent intent ) {
        if ( TmServerDeviceService.getPendingInterfaces( service ) != null && !TmServerDeviceService.getPendingInterfaces( service ).isEmpty() ) {
            // A non-empty pending list yields ACTION_START carrying the interfaces as a String
            // array; a null or empty list yields ACTION_STOP.
            intent = new Intent( "com.velnenor.drabefen.vncserver.service.TmServerDeviceService.ACTION_START" );
            intent.putExtra( "interfaces",
                ( String[] ) TmServerDeviceService.getPendingInterfaces( service ).toArray( new String[ TmServerDeviceService.getPendingInterfaces( service ).size() ] ) );
        } else {
            intent = new Intent( "com.velnenor.drabefen.vncserver.service.TmServerDeviceService.ACTION_STOP" );
        }
        // The service is initialized before the command is handled.
        TmServerDeviceService.initialize( service );
        TmServerDeviceService.handleIntent( service, intent );
    }
}
