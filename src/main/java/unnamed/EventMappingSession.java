package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseIntArray;

import com.drabefen.android.commonapi.IEventMappingListener;
import com.drabefen.android.commonapi.IEventMappingManager;

import java.util.LinkedList;
import java.util.List;

/**
 * Wrapper for a client implementation of the IEventMapping interface binder.
 */
class EventMappingSession extends IEventMappingManager.Stub implements IBinder.DeathRecipient {

    /** Service handler */
    private final CommonApiService manager;

    /** Client identifier */
    private final String clientId;

    /** Listener interface */
    private final IEventMappingListener listener;

    /**
     * Create a new wrapper instance
     * @param manager Interface to get and clear information stored for the client
     * @param clientId Client identifier used by the CommonAPI logic
     * @param listener Callback interface to notify the client of changes in the state of the CommonAPI-service
     *                 and result for requests invoked via this interface
     */
    EventMappingSession(CommonApiService manager,
                                 String clientId, IEventMappingListener listener) {
        // Fields are final, so one session serves one client and one listener for its whole life.
        this.manager = manager;
        this.clientId = clientId;
        this.listener = listener;
    }

    /**
     * Notify listener of changes in the event mapping
     * @param remote    Remote event identifier
     * @param local    Local event identifier
     * @param removed    Whether the remote event have been removed
     */
    void notifyEventMappingChanged(int remote, int local, boolean removed) {
        if (listener != null) {
            try {
                // A removal is sent with only REMOTE_EVENT set. A listener detects a removal by
                // LOCAL_EVENT being absent, since local is ignored when removed is true.
                Bundle value = new Bundle(2);
                value.putInt("REMOTE_EVENT", remote);
                if (!removed) {
                    value.putInt("LOCAL_EVENT", local);
                }
                // The Bundle is built inside the try block, but only the remote call can throw
                // RemoteException.
                listener.onEventMappingChanged(value);
            } catch (RemoteException e) {
                // A failed callback runs the same cleanup as a binder death.
                binderDied();
            }
        }
    }

    /**
     * Notify listener of the active event configuration
     * @param value New event configuration in use
     */
    void notifyEventConfigurationChanged(InputCapabilities value) {
        if (listener != null) {
            try {
                listener.onEventConfigurationChanged(ParcelUtils.toBundle(value));
            } catch (RemoteException e) {
                binderDied();
            }
        }
    }

    /**
     * true marks an abnormal end, unlike unregister, which passes false.
     */
    @Override
    public void binderDied() {
        // Client have died due to crash or compulsory halt
        manager.onEventMappingBinderDied(clientId, true);
    }

    @Override
    public Bundle getEventConfiguration() {
        InputCapabilities result = manager.getHost().getController().getEventConfiguration();
        return ParcelUtils.toBundle(result);
    }

    @Override
    public List getEventMappings() {
        // The controller returns a copy, so iterating here cannot race with updates.
        SparseIntArray mappings = manager.getHost().getController().getEventMappings();
        List list = new LinkedList();
        // Key order follows SparseIntArray, which is ascending remote event id. An empty mapping
        // yields an empty list.
        for (int i = 0; i < mappings.size(); i++) {
            Bundle item = new Bundle(2);
            item.putInt("REMOTE_EVENT", mappings.keyAt(i));
            item.putInt("LOCAL_EVENT", mappings.valueAt(i));
            list.add(item);
        }
        return list;
    }

    @Override
    public void unregister() {
        // false marks a voluntary detach.
        manager.onEventMappingBinderDied(clientId, false);
    }
}
