// Stand-in for the A2DP stack of the phone's Bluetooth service, which Robolectric's BluetoothA2dp shadow
// leaves without connect/disconnect: connecting a device marks it connected, disconnecting marks it
// disconnected, and both are seen through the shadow's connected-device lists.
package android.bluetooth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothA2dp;

@Implements(BluetoothA2dp.class)
public class ShadowConnectingBluetoothA2dp extends ShadowBluetoothA2dp {

    @Implementation
    protected boolean connect(BluetoothDevice device) {
        addDevice(device, BluetoothProfile.STATE_CONNECTED);
        return true;
    }

    @Implementation
    protected boolean disconnect(BluetoothDevice device) {
        addDevice(device, BluetoothProfile.STATE_DISCONNECTED);
        return true;
    }
}
