package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.velnenor.drabefen.service.DrabeFenServerDebug;
import com.velnenor.drabefen.service.SomcBluetoothAudioSupportImpl;

import java.util.logging.Logger;

/**
 * Controls the Bluetooth audio connectivity of the DrabeFen server.
 */
public class BluetoothController implements BluetoothAdapter2 {

    /** The logger. */
    private static final Logger logger =
            Logger.getLogger("com.lantarex.sample.btprovider");

    /** The context. */
    private final Context context;

    /** The BluetoothAdapter  */
    private final BluetoothAdapter bluetoothAdapter;

    /**
     * Created once in the constructor; every adapter method below delegates to this object rather
     * than to the platform adapter.
     */
    private SomcBluetoothAudioSupportImpl audioSupport;

    /**
     * @param context The context of the calling app
     */
    public BluetoothController(final Context context) {
        if (DrabeFenServerDebug.DBG) {
            logger.info("Starting");
        }
        // Used only by isBusy and getAddress; may be null on a device without Bluetooth, which
        // those two methods would then fail on.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.context = context;
        audioSupport = new SomcBluetoothAudioSupportImpl(context);

    }

    /**
     * @see unnamed.BluetoothAdapter2#setPowered(boolean)
     */
    @Override
    public void setPowered(boolean powered) {

        // The interface's power switch is mapped onto A2DP foreground mode, so "powered" here
        // means audio streaming is foregrounded, not that the radio is on.
        audioSupport.setA2DPForeground(powered);

    }

    /**
     * @see unnamed.BluetoothAdapter2#isPowered()
     */
    @Override
    public boolean isPowered() {

        // Reports powered as true only while a headset is connected, so it can read false right
        // after setPowered(true).
        return audioSupport.anyHeadsetConnected();

    }

    /**
     * @see unnamed.BluetoothAdapter2#isPaired(java.lang.String)
     */
    @Override
    public boolean isPaired(String address) {

        // Checking pairing disconnects the address; a result of 0 is read as paired, so this call
        // is not side-effect free.
        return audioSupport.disconnect(address) == 0;

    }

    /**
     * @see unnamed.BluetoothAdapter2#pairWith(java.lang.String,
     * java.lang.String)
     */
    @Override
    public boolean pairWith(String address, String passkey) {

        // a result of 17 (0x11) or 0 counts as success
        byte status = audioSupport.connect(address, 0x02, passkey);
        // Any other status, including negative bytes, is reported as failure.
        return (status == 0x11 || status == 0x00);

    }

    /**
     * @see unnamed.BluetoothAdapter2#setDiscoverable(boolean)
     */
    @Override
    public void setDiscoverable(boolean discoverable) {

        // Discoverability is mapped onto HFP foreground mode in the same way that power is mapped
        // onto A2DP.
        audioSupport.setHFPForeground(discoverable);

    }

    /**
     * @see unnamed.BluetoothAdapter2#isDiscoverable()
     */
    @Override
    public boolean isDiscoverable() {

        // Reads true only while an A2DP link is up, independent of what setDiscoverable last set.
        return audioSupport.anyA2DPConnected();
    }

    /**
     * @see unnamed.BluetoothAdapter2#removeBond(java.lang.String)
     */
    @Override
    public boolean removeBond(String address) {

        // Same call and test as isPaired; both succeed only when disconnect returns 0.
        return audioSupport.disconnect(address) == 0;
    }

    /**
     * @see unnamed.BluetoothAdapter2#connectTo(java.lang.String,
     * java.lang.String)
     */
    @Override
    public boolean connectTo(String address, String passkey) {

        // a result of 17 (0x11) or 0 counts as success
        byte status = audioSupport.connect(address, 0x04, passkey);
        // Same success rule as pairWith; only the second argument to connect differs (0x04 instead
        // of 0x02).
        return (status == 0x11 || status == 0x00);
    }

    /**
     * Passes the client's Bluetooth address on to the audio support.
     * @param address the Bluetooth address of the client
     */
    public void setClientBluetoothAddress(String address) {
        audioSupport.setClientBluetoothAddress(address);
    }

    /**
     * Enables or disables the Bluetooth audio support.
     * @param b true to enable or false to disable
     */
    public void setBluetoothEnabled(boolean b) {

        audioSupport.enable(b);

    }

    /**
     * Turns Bluetooth on if the adapter is not enabled yet.
     * @return always <code>true</code>
     */
    @Override
    public boolean isBusy() {
        if (DrabeFenServerDebug.DBG) {
            logger.info("turnBluetoothOn");
        }
        // Only asks to turn Bluetooth on when the adapter reports it off, so repeated calls do not
        // re-request it.
        if (!bluetoothAdapter.isEnabled()) {
            audioSupport.turnBluetoothOn();
        }
        // Returns true whether or not Bluetooth was off or the request succeeded.
        return true;
    }

    /**
     * @see unnamed.BluetoothAdapter2#getAddress()
     */
    @Override
    public String getAddress() {
        // May return null or a placeholder address depending on platform permissions; the value is
        // passed through unchanged.
        final String addr = this.bluetoothAdapter.getAddress();
        if (DrabeFenServerDebug.DBG) {
            logger.info("getLocalBdAddr: return " + addr);
        }
        return addr;
    }

    /** @return always <code>true</code> */
    public boolean canStartConnection() {
        if (DrabeFenServerDebug.DBG) {
            logger.info("getStartConnection");
        }
        return true;
    }


}
