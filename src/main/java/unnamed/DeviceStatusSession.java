package unnamed;

import android.os.IBinder;
import android.os.RemoteException;

import com.drabefen.android.commonapi.IDeviceStatusListener;
import com.drabefen.android.commonapi.IDeviceStatusManager;

/**
 * Wrapper for a client implementation of the IDeviceStatus interface binder.
 */
class DeviceStatusSession extends IDeviceStatusManager.Stub implements IBinder.DeathRecipient {

    /** Service handler */
    private final CommonApiService manager;

    /** Client identifier */
    private final String clientId;

    /** Listener interface */
    private final IDeviceStatusListener listener;

    /**
     * Create a new wrapper instance
     * @param manager Interface to get and clear information stored for the client
     * @param clientId Client identifier used by the CommonAPI logic
     * @param listener Callback interface to notify the client of changes in the state of the CommonAPI-service
     *                 and result for requests invoked via this interface
     */
    DeviceStatusSession(CommonApiService manager,
                               String clientId, IDeviceStatusListener listener) {
        // Fields are final, so one session serves one client and one listener for its whole life.
        this.manager = manager;
        this.clientId = clientId;
        this.listener = listener;
    }

    /**
     * Notify listener on drive mode changes
     * @param value new drive mode state
     */
    void notifyDriveModeChanged(boolean value) {
        // Without a listener the state change is not reported. Queries still return the current
        // value.
        if (listener != null) {
            try {
                listener.onDriveModeChange(value);
            } catch (RemoteException e) {
                // A failed callback runs the same cleanup as a binder death, which removes this
                // session from the registry.
                binderDied();
            }
        }
    }

    /**
     * Notify listener on night mode changes
     * @param value new night mode state
     */
    void notifyNightModeChanged(boolean value) {
        if (listener != null) {
            try {
                listener.onNightModeChanged(value);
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
        manager.onDeviceStatusBinderDied(clientId, true);
    }

    /**
     * Notify listener on changes in the microphone status
     * @param value New microphone status
     */
    void notifyMicrophoneStatusChanged(boolean value) {
        // The value sent is the combined session flag, which is on or off for the whole session,
        // not this client's own request.
        if (listener != null) {
            try {
                listener.onMicrophoneStatusChanged(value);
            } catch (RemoteException e) {
                binderDied();
            }
        }
    }

    @Override
    public boolean isInDriveMode() {
        // Reads the controller's cached flag, which is false after a session reset.
        return manager.getHost().getController().isDriveMode();
    }

    @Override
    public boolean isInNightMode() {
        return manager.getHost().getController().isNightMode();
    }

    @Override
    public boolean isMicrophoneOn() {
        // Reports the session-level flag, which is set when either the sink's microphone is on or
        // notifications are enabled.
        return manager.getHost().getController().isMicrophoneOn();
    }

    @Override
    public boolean setMicrophoneOpen(boolean allowed, boolean listening) {
        // Attempt to open the microphone for the requesting client if the session is ready
        return manager.getHost().getController().requestMicrophone(clientId, allowed, listening);
    }

    /**
     * false marks a voluntary detach.
     */
    @Override
    public void unregister() {
        // Deattach the client
        manager.onDeviceStatusBinderDied(clientId, false);
    }
}
