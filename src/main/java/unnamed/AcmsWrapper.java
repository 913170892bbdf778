/*
 * Forwards each submitted ClientSession to a BluetoothAudioExtension built from the Android
 * context and lets its ProtocolException2 propagate.
 */
package unnamed;

import android.content.Context;

public class AcmsWrapper {
    private BluetoothAudioExtension delegate;

    public AcmsWrapper(Context context) {
        this.delegate = new BluetoothAudioExtension(context);
    }

    public void submit(ClientSession session) throws ProtocolException2 {
        this.delegate.register(session);
    }
}
