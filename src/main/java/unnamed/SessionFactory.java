/*
 * Delegates session creation to CdbSdk.createSession, passing the config and listener unchanged.
 */
package unnamed;

import com.lantarex.cdb.CdbSdk;

public class SessionFactory {
    public static VncSession create(CdbConfig data, SessionListener listener) {
        return CdbSdk.createSession(data, listener);
    }
}
