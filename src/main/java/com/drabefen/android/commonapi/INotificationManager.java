package com.drabefen.android.commonapi;

import android.net.Uri;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Notification service of the Common API, one per registered application. Written by hand:
 * the binder side is the top-level {@link INotificationManager$Stub}.
 */
public interface INotificationManager extends IInterface {
    void setNotificationSupported(boolean supported) throws RemoteException;

    boolean getNotificationEnabled() throws RemoteException;

    Bundle getNotificationConfiguration() throws RemoteException;

    int sendClientNotification(String text, String iconType, Uri iconUri, List<Bundle> infoItems) throws RemoteException;

    int sendVncNotification() throws RemoteException;

    boolean cancelNotification(int uniqueId) throws RemoteException;

    /** One-way. */
    void unregister() throws RemoteException;
}
