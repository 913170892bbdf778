/*
 * Serves the notification-manager interface over Binder. asInterface returns the in-process object
 * or wraps a remote binder in NotificationManagerProxy. onTransact decodes each call's arguments
 * in the order they were written, calls the matching abstract method, and writes the result to the
 * reply. Cases 1 to 6 write an exception-free marker before any result, while case 7 writes
 * nothing to the reply.
 */
package com.drabefen.android.commonapi;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import unnamed.NotificationManagerProxy;

public abstract class INotificationManager$Stub extends Binder implements INotificationManager {
    public static INotificationManager asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.drabefen.android.commonapi.INotificationManager");
        // Falls back to the proxy whenever the local interface is absent or of another type, so a
        // non-null binder always yields an INotificationManager.
        return (queryLocalInterface == null || !(queryLocalInterface instanceof INotificationManager)) ? new NotificationManagerProxy(iBinder) : (INotificationManager) queryLocalInterface;
    }

    @Override // android.os.IInterface
    public IBinder asBinder() {
        return this;
    }

    public INotificationManager$Stub() {
        attachInterface(this, "com.drabefen.android.commonapi.INotificationManager");
    }

    @Override // android.os.Binder
    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        Uri uri;
        switch (i) {
            case 1:
                parcel.enforceInterface("com.drabefen.android.commonapi.INotificationManager");
                setNotificationSupported(parcel.readInt() != 0);
                // writeNoException must come before any result value, because the caller reads the
                // exception header first.
                parcel2.writeNoException();
                return true;
            case 2:
                parcel.enforceInterface("com.drabefen.android.commonapi.INotificationManager");
                boolean notificationEnabled = getNotificationEnabled();
                parcel2.writeNoException();
                // Booleans are sent as 1 or 0.
                parcel2.writeInt(notificationEnabled ? 1 : 0);
                return true;
            case 3:
                parcel.enforceInterface("com.drabefen.android.commonapi.INotificationManager");
                Bundle notificationConfiguration = getNotificationConfiguration();
                parcel2.writeNoException();
                // A 1 or 0 flag tells the reader whether a Bundle follows, so a null configuration
                // is sent as just the 0.
                if (notificationConfiguration != null) {
                    parcel2.writeInt(1);
                    notificationConfiguration.writeToParcel(parcel2, 1);
                } else {
                    parcel2.writeInt(0);
                }
                return true;
            case 4:
                parcel.enforceInterface("com.drabefen.android.commonapi.INotificationManager");
                // Arguments must be read in exactly this order: two strings, then a presence flag
                // with an optional Uri, then a typed list of Bundles; reading them out of order
                // would misalign every later value.
                String readString = parcel.readString();
                String readString2 = parcel.readString();
                if (parcel.readInt() != 0) {
                    uri = Uri.CREATOR.createFromParcel(parcel);
                } else {
                    uri = null;
                }
                int sendClientNotification = sendClientNotification(readString, readString2, uri, parcel.createTypedArrayList(Bundle.CREATOR));
                parcel2.writeNoException();
                parcel2.writeInt(sendClientNotification);
                return true;
            case 5:
                parcel.enforceInterface("com.drabefen.android.commonapi.INotificationManager");
                int sendVncNotification = sendVncNotification();
                parcel2.writeNoException();
                parcel2.writeInt(sendVncNotification);
                return true;
            case 6:
                parcel.enforceInterface("com.drabefen.android.commonapi.INotificationManager");
                boolean cancelNotification = cancelNotification(parcel.readInt());
                parcel2.writeNoException();
                parcel2.writeInt(cancelNotification ? 1 : 0);
                return true;
            case 7:
                parcel.enforceInterface("com.drabefen.android.commonapi.INotificationManager");
                unregister();
                return true;
            // Answers a descriptor query with the interface name, without calling
            // enforceInterface, so a caller can learn which interface this binder serves.
            case 1598968902:
                parcel2.writeString("com.drabefen.android.commonapi.INotificationManager");
                return true;
            default:
                return super.onTransact(i, parcel, parcel2, i2);
        }
    }
}
