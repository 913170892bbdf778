/*
 * Declares the per-device profile operations the extension calls; one of two controllers, chosen
 * in the extension's constructor, implements them.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

interface BluetoothProfiles {

    boolean isA2dpConnected(final BluetoothDevice device);
    boolean isHeadsetConnected(final BluetoothDevice device);

    /**
     * Returns an error byte and writes connected-profile bits into flags[0]; callers treat bit 1
     * as A2DP and bit 2 as headset.
     */
    byte getProfileFlags(final String address, int[] flags);
    void connectA2dp(final BluetoothDevice device);
    void connectHeadset(BluetoothDevice device);
    void prepareConnection(final String address);
    void enable();
    void disable();

}
