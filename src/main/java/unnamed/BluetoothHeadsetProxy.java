package unnamed;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Creates and closes a BluetoothHeadset object through reflection.
 */
public class BluetoothHeadsetProxy {

    /**
     * Both fields stay null if any lookup step fails; closeHeadset relies on that to do nothing.
     */
    private Class headsetClass = null;
    private Object headsetProxy = null;

    /**
     * Constructor. Creates the proxy object.
     *
     * @param context the Android context
     */
    public BluetoothHeadsetProxy(final Context context) {
        try {
            headsetClass = Class.forName("android.bluetooth.BluetoothHeadset");
            /*
             * Look for the (Context, ServiceListener) constructor by the names of its
             * parameter types.
             */
            for (Constructor c : headsetClass.getConstructors()) {
                // Matching by type names avoids compiling against the ServiceListener type, whose
                // exact class may differ between platform builds.
                Class[] gtpv = c.getParameterTypes();
                if (gtpv.length == 2
                        && gtpv[0].getName().compareTo("android.content.Context") == 0
                        && gtpv[1].getName().endsWith("ServiceListener")) {
                    // second argument (listener) is null
                    headsetProxy = c.newInstance(context, null);
                    // Only the first matching constructor is used.
                    break;
                }
            }
        } catch (IllegalArgumentException e) {
            // ignored, no proxy is created
        } catch (InstantiationException e) {
            // ignored, no proxy is created
        } catch (IllegalAccessException e) {
            // ignored, no proxy is created
        } catch (InvocationTargetException e) {
            // ignored, no proxy is created
        } catch (ClassNotFoundException e) {
            // the "android.bluetooth.BluetoothHeadset"-class was not found.
        }
    }

    /**
     * Closes the proxy object, if one was created.
     */
    public void closeHeadset() {
        // Skips the call when no proxy was built, so this is safe to call after a failed
        // construction.
        if (headsetClass != null && headsetProxy != null) {
            try {
                // A null parameter array looks up the no-argument close().
                Method m = headsetClass.getMethod("close", (Class[]) null);
                m.invoke(headsetProxy, (Object[]) null);
            } catch (Exception e) {
                // nothing can be done.
            }
        }
    }
}
