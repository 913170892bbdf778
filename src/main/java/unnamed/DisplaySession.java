package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.drabefen.android.commonapi.IDisplayListener;
import com.drabefen.android.commonapi.IDisplayManager;

/**
 * Wrapper for a client implementation of the IDisplay interface binder.
 */
class DisplaySession extends IDisplayManager.Stub implements IBinder.DeathRecipient{

    /** Service handler */
    private final CommonApiService manager;

    /** Client identifier */
    private final String clientId;

    /** Listener interface */
    private final IDisplayListener listener;

    /**
     * Create a new wrapper instance
     * @param manager Interface to get and clear information stored for the client
     * @param clientId Client identifier used by the CommonAPI logic
     * @param listener Callback interface to notify the client of changes in the state of the CommonAPI-service
     *                 and result for requests invoked via this interface
     */
    DisplaySession(CommonApiService manager,
                           String clientId, IDisplayListener listener) {
        // Fields are final, so one session serves one client and one listener for its whole life.
        this.manager = manager;
        this.clientId = clientId;
        this.listener = listener;
    }

    /**
     * Notify the listener of a pixel format change
     * @param value New pixel format configuration
     */
    void notifyPixelFormatChanged(PixelFormat2 value) {
        if (listener != null) {
            try {
                // The value may be null after a reset. The listener then gets whatever ParcelUtils
                // produces for null.
                listener.onPixelFormatChanged(ParcelUtils.toBundle(value));
            } catch (RemoteException e) {
                // A failed callback runs the same cleanup as a binder death.
                binderDied();
            }
        }
    }

    /**
     * Notify the listener of a display output change
     * @param value New display configuration
     */
    void notifyDisplayConfigurationChanged(FramebufferInfo value) {
        if (listener != null) {
            try {
                listener.onDisplayConfigurationChanged(ParcelUtils.toBundle(value));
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
        manager.onDisplayBinderDied(clientId, true);
    }

    @Override
    public Bundle getClientPixelFormat() {
        PixelFormat2 result = manager.getHost().getController().getPixelFormat();
        // Returns the cached format, which is null until set and again after a session ends.
        return ParcelUtils.toBundle(result);
    }

    @Override
    public Bundle getDisplayConfiguration() {
        FramebufferInfo result = manager.getHost().getController().getDisplayConfiguration();
        // Returns the cached configuration, which is null until set and again after a session
        // ends.
        return ParcelUtils.toBundle(result);
    }

    @Override
    public void unregister() {
        manager.onDisplayBinderDied(clientId, false);
    }
}
