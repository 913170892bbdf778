/*
 * Host services for an application: reset, the Android context and client callbacks.
 */
package unnamed;

import android.content.Context;

public interface AppHost {
    void reset();

    Context getContext();

    ClientListener2 getCallbacks();
}
