package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IRemoteControlClient;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy for a remote android.os.IRemoteControlClient; sends the one-way transactions that
 * RemoteControlClientStub reads.
 */
class RemoteControlClientProxy implements IRemoteControlClient
{
    private IBinder delegate;

    RemoteControlClientProxy(IBinder delegate) {
        this.delegate = delegate;
    }

    @Override
    public IBinder asBinder() {
        return this.delegate;
    }

    @Override
    public void onEvent() throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("android.os.IRemoteControlClient");
            this.delegate.transact(RemoteControlClientStub.TRANSACTION_NO_ARGUMENTS, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public void onFlagsChanged(boolean first, boolean second) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("android.os.IRemoteControlClient");
            _data.writeInt(first ? 1 : 0);
            _data.writeInt(second ? 1 : 0);
            this.delegate.transact(RemoteControlClientStub.TRANSACTION_TWO_FLAGS, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public void onBundleEvent(String name, Bundle bundle) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("android.os.IRemoteControlClient");
            _data.writeString(name);
            if (bundle != null) {
                _data.writeInt(1);
                bundle.writeToParcel(_data, 0);
            } else {
                _data.writeInt(0);
            }
            this.delegate.transact(RemoteControlClientStub.TRANSACTION_STRING_AND_BUNDLE, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
            _data.recycle();
        }
    }
}
