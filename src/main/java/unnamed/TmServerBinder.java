/*
 * Binder that exposes the service's app set through getClients as a fresh HashSet. Callers can add
 * or remove entries in the returned set without changing the service's own set.
 */
package unnamed;

import android.os.Binder;

import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

import java.util.HashSet;
import java.util.Set;

public class TmServerBinder extends Binder implements ClientSetProvider {

    final TmServerDeviceService service;

    private TmServerBinder( TmServerDeviceService service ) {
        this.service = service;
    }

    // The second argument is ignored.
    public TmServerBinder( TmServerDeviceService service, UpnpStartTask startTask ) {
        this( service );
    }

    @Override
    public Set getClients() {
        return new HashSet<>( TmServerDeviceService.getAppSet( service ) );
    }
}
