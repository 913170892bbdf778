package android.os;

/**
 * Callbacks from the platform's remote control service (interface token
 * "android.os.IRemoteControlClient"), transactions 1 to 3 in this order.
 */
public interface IRemoteControlClient extends IInterface {

    void onEvent() throws RemoteException;

    void onFlagsChanged(boolean first, boolean second) throws RemoteException;

    void onBundleEvent(String name, Bundle bundle) throws RemoteException;
}
