package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.drabefen.android.commonapi.ICertificationListener;

/**
 * This class provides a full implementation of ICertificationListener, which
 * can be used as a callback object.
 */
public class CertificationListenerProxy implements ICertificationListener {

    private IBinder remote;

    /**
     * Create a new ICertificationListener to wrap the destination.
     * 
     * @param remoteObject
     */
    public CertificationListenerProxy(final IBinder remoteObject) {
        this.remote = remoteObject;
    }

    /**
     * @see com.drabefen.android.commonapi.ICertificationListener#onCertificationStatusChanged()
     */
    @Override
    public void onCertificationStatusChanged() throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            // The token must match the interface descriptor the remote side checks, or it rejects
            // the transaction.
            data.writeInterfaceToken("com.drabefen.android.commonapi.ICertificationListener");
            // Code 1 is sent one-way with no reply parcel, so the call does not wait for the
            // remote listener.
            remote.transact(1,
                    data, null, IBinder.FLAG_ONEWAY);
        } finally {
            // Recycled in finally so the parcel goes back to the pool even when transact throws.
            data.recycle();
        }
    }

    /**
     * Returns the flat interface.
     * 
     * @return The flat interface
     */
    @Override
    public IBinder asBinder() {
        return remote;
    }
}
