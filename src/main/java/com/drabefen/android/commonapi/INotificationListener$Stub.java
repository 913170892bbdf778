/*
 * Receives notification-listener callbacks over Binder. asInterface gives callers either the local
 * object or a NotificationListenerProxy, and onTransact unpacks each incoming call's arguments and
 * invokes one of three abstract callbacks that a subclass implements; none of these cases writes
 * anything to the reply parcel.
 */
package com.drabefen.android.commonapi;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import unnamed.NotificationListenerProxy;

public abstract class INotificationListener$Stub extends Binder implements INotificationListener {
    public static INotificationListener asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.drabefen.android.commonapi.INotificationListener");
        // Returns the local object only when the binder lives in this process and implements
        // INotificationListener; any other binder is wrapped in a proxy that marshals calls.
        return (queryLocalInterface == null || !(queryLocalInterface instanceof INotificationListener)) ? new NotificationListenerProxy(iBinder) : (INotificationListener) queryLocalInterface;
    }

    @Override // android.os.IInterface
    public IBinder asBinder() {
        return this;
    }

    public INotificationListener$Stub() {
        // Registering the descriptor here is what lets queryLocalInterface in asInterface find
        // this object for in-process callers.
        attachInterface(this, "com.drabefen.android.commonapi.INotificationListener");
    }

    @Override // android.os.Binder
    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        Bundle bundle;
        switch (i) {
            case 1:
                parcel.enforceInterface("com.drabefen.android.commonapi.INotificationListener");
                // Booleans arrive as an int, and any nonzero value means true.
                onNotificationEnabledChanged(parcel.readInt() != 0);
                return true;
            case 2:
                parcel.enforceInterface("com.drabefen.android.commonapi.INotificationListener");
                // A leading int of 0 marks a null Bundle; otherwise the Bundle's contents follow
                // in the parcel.
                if (parcel.readInt() != 0) {
                    bundle = Bundle.CREATOR.createFromParcel(parcel);
                } else {
                    bundle = null;
                }
                onNotificationConfigurationChanged(bundle);
                return true;
            case 3:
                parcel.enforceInterface("com.drabefen.android.commonapi.INotificationListener");
                // Java evaluates arguments left to right, so the first int read becomes the first
                // parameter.
                onNotificationActionReceived(parcel.readInt(), parcel.readInt());
                return true;
            case 1598968902:
                parcel2.writeString("com.drabefen.android.commonapi.INotificationListener");
                return true;
            default:
                return super.onTransact(i, parcel, parcel2, i2);
        }
    }
}
