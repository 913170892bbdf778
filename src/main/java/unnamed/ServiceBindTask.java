/*
 * Registers with a bound remote control service and reports the outcome as a code: the call's own
 * result, or 1 for a security refusal, 3 for a remote failure and 7 for any other throwable. Code
 * 0 keeps the interface on the server. Any other code unbinds the connection and clears it. The
 * listener is told under the server's lock, so the state change and the notice are seen together.
 */
package unnamed;

import android.os.IBinder;
import android.os.IRemoteControl;
import android.os.RemoteException;

/**
 * Registers with the bound remote control service and reports the result code.
 */
class ServiceBindTask implements Runnable {

    final ServerConnectionListener holder;

    final IBinder binder;

    ServiceBindTask(final ServerConnectionListener h, final IBinder b) {
        this.holder = h;
        this.binder = b;
    }

    @Override
    public void run() {
        final int error;
        final IRemoteControl svcIfc = RemoteControlAdapter.asInterface(this.binder);
        int tmp;
        try {
            tmp = svcIfc.a(holder.server.holder);
        } catch (SecurityException e) {
            tmp = 1;
        } catch (RemoteException e) {
            tmp = 3;
        } catch (Throwable t) {
            tmp = 7;
        }
        error = tmp;
        synchronized (holder.server) {
            if (error == 0) {
                holder.server.remoteControl = svcIfc;
            } else {
                // unbind; errors ignored
                try {
                    // If unbindService throws IllegalArgumentException, the next line is skipped
                    // and the connection field stays set.
                    holder.server.context.unbindService(holder.server.connection);
                    holder.server.connection = null;
                } catch (IllegalArgumentException e) {
                }
            }
            final CallbackForwarder lsnr = holder.server.holder;
            if (lsnr != null) {
                lsnr.onEventCode(error);
            }
        }
    }
}
