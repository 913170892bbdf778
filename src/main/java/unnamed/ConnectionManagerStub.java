/*
 * Per-package connection manager returned to one client. Its query methods read the current state
 * from the host's controller, and its notify methods push changes to the client's listener. A
 * RemoteException on any push is treated as the client having died, so the owner drops this
 * manager and terminates the package if this was its last manager. unregister removes it the same
 * way but without the death warning.
 */
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.drabefen.android.commonapi.IConnectionListener;
import com.drabefen.android.commonapi.IConnectionManager;

class ConnectionManagerStub extends IConnectionManager.Stub
                            implements IBinder.DeathRecipient {

    private final CommonApiService owner;
    private final String packageName;
    private final IConnectionListener listener;

    ConnectionManagerStub(
        CommonApiService creator,
        String pkgName,
        IConnectionListener remoteListener
    ) {
        owner = creator;
        packageName = pkgName;
        listener = remoteListener;
    }

    /**
     * Each notify method does nothing when the client supplied no listener. A RemoteException is
     * routed to binderDied instead of being propagated, so the caller of a notify method never
     * sees it.
     */
    void notifyRemoteDisplayChanged(int count) {
        if (listener != null) {
            try {
                listener.onRemoteDisplayConnectionChanged(count);
            } catch (RemoteException e) {
                binderDied();
            }
        }
    }

    void notifyAudioChanged(MediaCapabilities capabilities) {
        if (listener != null) {
            try {
                listener.onAudioConnectionsChanged(
                    ParcelUtils.toBundle(capabilities)
                );
            } catch (RemoteException e) {
                binderDied();
            }
        }
    }

    void notifySessionChanged(boolean engaged) {
        if (listener != null) {
            try {
                listener.onDrabeFenSessionChanged(engaged);
            } catch (RemoteException e) {
                binderDied();
            }
        }
    }

    /**
     * Invoked by the binder framework through the linkToDeath set up in registerListener, and
     * called directly after a failed callback.
     */
    @Override
    public void binderDied() {
        owner.onConnectionBinderDied(packageName, true);
    }

    @Override
    public Bundle getAudioConnections() {
        // Converts the controller's current connection state to a Bundle for the client.
        return ParcelUtils.toBundle(
            owner.getHost().getController().getConnectionState()
        );
    }

    @Override
    public int getRemoteDisplayConnections() {
        return owner.getHost().getController().getSubscriptionLevel();
    }

    @Override
    public boolean isDrabeFenSessionEstablished() {
        return owner.getHost().getController().isSessionActive();
    }

    @Override
    public void unregister() {
        owner.onConnectionBinderDied(packageName, false);
    }
}
