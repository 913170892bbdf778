package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.lantarex.drabefen.ServiceInfo;
import com.lantarex.drabefen.UpnpDevice;
import com.velnenor.drabefen.Host;
import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

import java.lang.reflect.Constructor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** The Bluetooth A2DP entry, registered behind the licence gate, launched by a head unit. */
@RunWith(RobolectricTestRunner.class)
public class A2dpServiceTest {
    private static final String CLIENT = "0A1B2C3D4E5F";
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothController bluetooth;
    private A2dpService entry;
    private BluetoothA2dp a2dp;

    @Before
    public void registerEntry() throws Exception {
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setAddress("00:11:22:33:44:55");
        shadowAdapter.setEnabled(false);
        a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowAdapter.setProfileProxy(BluetoothProfile.A2DP, a2dp);
        shadowAdapter.setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        TmServerDeviceService host = Host.service(TmServerDeviceService.class).get();
        // as TmServerDeviceService does: the entries behind the licence gate, then a head unit arrives
        bluetooth = new BluetoothController(host);
        entry = new A2dpService("TmServerServiceBTA2DP", bluetooth, host);
        bluetooth.setBluetoothEnabled(true);
        bluetooth.setClientBluetoothAddress(CLIENT);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ConnectionState headUnit(String btAddress, boolean pairingRequired) throws Exception {
        for (Constructor<?> c : UpnpDevice.class.getDeclaredConstructors()) {
            if (c.getParameterCount() == 17) {
                c.setAccessible(true);
                return (ConnectionState) c.newInstance(1L, "uuid:client", "urn:client", "head unit", "maker", "model",
                        0, 0, false, null, new ServiceInfo(new ServerInfo(btAddress, pairingRequired)), null, null,
                        null, null, null, false);
            }
        }
        throw new AssertionError("no UpnpDevice constructor");
    }

    /** What the phone's Bluetooth service broadcasts. */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    @Test
    public void launchSwitchesBluetoothOnPairsWithThePinAndConnects() throws Exception {
        assertEquals("BTA2DP://001122334455", entry.buildLaunchUri(0, headUnit(CLIENT, false), null, null));
        assertTrue(adapter.isEnabled());

        BluetoothDevice device = adapter.getRemoteDevice("0A:1B:2C:3D:4E:5F");
        shadowOf(device).setCreatedBond(true);
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.STATE_ON));
        broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN));
        assertArrayEquals("0000".getBytes(), shadowOf(device).getPin());

        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertTrue(a2dp.getConnectedDevices().contains(device));

        assertTrue(entry.checkAccess(0, headUnit(CLIENT, false)));
        idle();
        assertEquals(0, a2dp.getConnectedDevices().size());
    }
}
