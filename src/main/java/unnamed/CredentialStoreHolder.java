/*
 * Lazily builds one process-wide Repository on the first getInstance call, using double-checked
 * locking on a volatile field so only one thread creates it. A SecureStore2 is tried first; if its
 * constructor throws IllegalStateException, a BundleStore is used instead.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

public class CredentialStoreHolder {
    /** The instance */
    private static volatile Repository instance;

    /** Logging prefix */
    private static final String logPrefix = CredentialStoreHolder.class.getSimpleName() + "#";

    /**
     * Gets the instance.
     */
    public static Repository getInstance(Context context) {
        if (instance == null) {
            synchronized (CredentialStoreHolder.class) {
                if (instance == null) {
                    try {
                        // Passes the application context, which outlives the caller's context,
                        // because the instance stays in a static field.
                        instance = new SecureStore2(context.getApplicationContext());
                    } catch (IllegalStateException e) {
                        if (DrabeFenServerDebug.DBG)
                            Log.w("DrabeFenServer", logPrefix + "Failed to create somc CS");

                        // Fall back plan of store
                        instance = new BundleStore();
                    }
                }
            }
        }

        return instance;
    }
}
