/*
 * Receiving side of the IRemoteControlClient Binder interface. Incoming transactions are unpacked
 * from the Parcel and routed to onEvent, onFlagsChanged or onBundleEvent, which subclasses
 * implement. asInterface gives callers either the in-process object or a RemoteControlClientProxy
 * wrapped around a remote binder.
 */
package unnamed;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.IRemoteControlClient;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteControlClientStub extends Binder implements IRemoteControlClient
{
    public RemoteControlClientStub()
    {
      // Registers this object under the descriptor, so queryLocalInterface in asInterface returns
      // it directly within the same process.
      attachInterface(this, "android.os.IRemoteControlClient");
    }

    /**
     * Cast an IBinder object into an android.os.IRemoteControlClient interface,
     * generating a proxy if needed.
     */
    public static IRemoteControlClient asInterface(IBinder obj)
    {
        if ((obj==null)) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface("android.os.IRemoteControlClient");
        if (((iin!=null)&&(iin instanceof IRemoteControlClient))) {
            return ((IRemoteControlClient)iin);
        }
        return new RemoteControlClientProxy(obj);
    }

    @Override public IBinder asBinder()
    {
        return this;
    }

    /**
     * Returns true for handled codes. Each call code first checks the interface token with
     * enforceInterface, which throws SecurityException on a mismatch. Arguments must be read in
     * the order the sender wrote them.
     */
    @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
        switch (code)
        {
            case TRANSACTION_NO_ARGUMENTS:
            {
                data.enforceInterface("android.os.IRemoteControlClient");
                this.onEvent();
                return true;
            }
            case TRANSACTION_TWO_FLAGS:
            {
                data.enforceInterface("android.os.IRemoteControlClient");
                int firstFlag;
                firstFlag = data.readInt();
                int secondFlag;
                secondFlag = data.readInt();
                // Each flag travels as an int and any nonzero value means true; for example, 1 and
                // 0 arrive as onFlagsChanged(true, false).
                this.onFlagsChanged(((firstFlag)!=(0))?(true):(false), ((secondFlag)!=(0))?(true):(false));
                return true;
            }
            case TRANSACTION_STRING_AND_BUNDLE:
            {
                data.enforceInterface("android.os.IRemoteControlClient");
                String value;
                value = data.readString();
                Bundle extras;
                // An int marker comes before the bundle: 0 means null, otherwise the Bundle is
                // read from the data that follows.
                if ((0!=data.readInt())) {
                    extras = Bundle.CREATOR.createFromParcel(data);
                }
                else {
                    extras = null;
                }
                this.onBundleEvent(value, extras);
                return true;
            }
            case INTERFACE_TRANSACTION:
            {
                // Replies with the descriptor so callers can identify the interface; this code has
                // no token check.
                reply.writeString("android.os.IRemoteControlClient");
                return true;
            }
        }
        // Unknown codes fall back to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }

    /**
     * Call codes run consecutively from FIRST_CALL_TRANSACTION and must match the sender's
     * numbering.
     */
    static final int TRANSACTION_NO_ARGUMENTS = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_TWO_FLAGS = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_STRING_AND_BUNDLE = (IBinder.FIRST_CALL_TRANSACTION + 2);
}
