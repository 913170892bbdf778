package com.drabefen.android.commonapi;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callbacks of the notification service to a registered application; all one-way. Written by
 * hand: the binder side is the top-level {@link INotificationListener$Stub}.
 */
public interface INotificationListener extends IInterface {
    void onNotificationEnabledChanged(boolean enabled) throws RemoteException;

    void onNotificationConfigurationChanged(Bundle configuration) throws RemoteException;

    void onNotificationActionReceived(int uniqueId, int actionId) throws RemoteException;
}
