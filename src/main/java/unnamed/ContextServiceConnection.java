/*
 * Hands the bound Common API service to its ContextServiceClient, or unbinds at once if that
 * client was already disconnected.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection used by ContextServiceClient.
 */
class ContextServiceConnection implements ServiceConnection {
    final ContextServiceClient owner;

    ContextServiceConnection(ContextServiceClient o) {
        owner = o;
    }

    @Override
    public void onServiceConnected(ComponentName cn, IBinder binder) {
        ServiceBinder remote = (ServiceBinder) binder;
        // This check runs under the owner's lock, the same lock disconnect takes, so a racing
        // disconnect either finds the binder to unbind or is seen here as disposed.
        synchronized (owner) {
            if (owner.disposed) {
                remote.unregisterCallback(owner);
                owner.context.unbindService(this);
                return;
            }
            owner.remoteService = remote;
        }
        owner.attachToService();
    }

    @Override
    public void onServiceDisconnected(ComponentName cn) {
        owner.remoteService = null;
    }
}
