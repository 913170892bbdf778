package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.IRemoteControl;

/**
 * Casts a binder of the remote control service into an IRemoteControl, through a proxy if needed.
 */
class RemoteControlAdapter {

    static IRemoteControl asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface("android.os.IRemoteControl");
        if (iin != null && iin instanceof IRemoteControl) {
            return (IRemoteControl) iin;
        }
        return new RemoteControlProxy(obj);
    }
}
