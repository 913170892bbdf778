package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.drabefen.android.commonapi.IDeviceInfoListener;
import com.drabefen.android.commonapi.IDeviceInfoManager;

/**
 * Wrapper for a client implementation of the IDeviceInfo interface binder.
 */
class DeviceInfoSession extends IDeviceInfoManager.Stub implements IBinder.DeathRecipient {

    /** Service handler */
    private final CommonApiService manager;

    /** Client identifier */
    private final String clientId;

    /** Listener interface */
    private final IDeviceInfoListener listener;

    /**
     * Create a new wrapper instance
     * @param manager Interface to get and clear information stored for the client
     * @param clientId Client identifier used by the CommonAPI logic
     * @param listener Callback interface to notify the client of changes in the state of the CommonAPI-service
     *                 and result for requests invoked via this interface
     */
    DeviceInfoSession(CommonApiService manager,
                             String clientId, IDeviceInfoListener listener) {
        // Fields are final, so one session serves one client and one listener for its whole life.
        this.manager = manager;
        this.clientId = clientId;
        this.listener = listener;
    }

    /**
     * Notify listener of changes in client information
     * @param value New info
     */
    void notifyDeviceInfoChanged(ClientInfo value) {
        if (listener != null) {
            try {
                // value may be null after a session reset. It is passed through ParcelUtils as is.
                listener.onDeviceInfoChanged(ParcelUtils.toBundle(value));
            } catch (RemoteException e) {
                // A failed callback runs the same cleanup as a binder death.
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
        manager.onDeviceInfoBinderDied(clientId, true);
    }

    @Override
    public Bundle getDrabeFenClientInformation() {
        ClientInfo value = manager.getHost().getController().getDeviceInfo();
        // Returns whatever ParcelUtils produces for the cached info, which is null after a reset.
        return ParcelUtils.toBundle(value);
    }

    @Override
    public int getDrabeFenSessionVersionMajor() {
        ClientInfo value = manager.getHost().getController().getDeviceInfo();
        // Falls back to 1 while no device info is cached, for example before the client reports it
        // or after the session ends.
        return value == null ? 1 : value.versionMajor;
    }

    @Override
    public int getDrabeFenSessionVersionMinor() {
        ClientInfo value = manager.getHost().getController().getDeviceInfo();
        // Uses the same fallback of 1 as the major version when no info is cached.
        return value == null ? 1 : value.versionMinor;
    }

    @Override
    public Bundle getServerVirtualKeyboardSupport() {
        // Read from the host's options rather than from the controller's session cache, so it does
        // not reset with the session.
        return ParcelUtils.toBundle(manager.getHost().getOptions());
    }

    @Override
    public void unregister() {
        // Deattach the client
        manager.onDeviceInfoBinderDied(clientId, false);
    }
}
