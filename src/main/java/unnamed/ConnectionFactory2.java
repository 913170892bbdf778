/*
 * Static entry point that forwards to the SDK's createConnection, passing null as the third
 * argument.
 */
package unnamed;

import android.content.Context;

public class ConnectionFactory2 {
    public static ServerConnection createConnection(Context context, ServerListener2 listener,
                                                    int display, int ole)
            throws ProtocolException {
        return com.lantarex.drabefen.DrabeFenSdk.createConnection(context, listener, null, display, ole);
    }
}
