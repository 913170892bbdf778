package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.drabefen.android.commonapi.INotificationListener;

/**
 * Client side of a remote INotificationListener; every call is sent one-way.
 */
public class NotificationListenerProxy implements INotificationListener {

    private static final String DESCRIPTOR = "com.drabefen.android.commonapi.INotificationListener";

    private IBinder remote;

    public NotificationListenerProxy(final IBinder remoteObject) {
        this.remote = remoteObject;
    }

    @Override
    public void onNotificationEnabledChanged(boolean enabled) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(enabled ? 1 : 0);
            remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override
    public void onNotificationConfigurationChanged(Bundle configuration) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (configuration != null) {
                data.writeInt(1);
                configuration.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            remote.transact(2, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override
    public void onNotificationActionReceived(int uniqueId, int actionId) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(uniqueId);
            data.writeInt(actionId);
            remote.transact(3, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
