package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.drabefen.android.commonapi.ICommonAPIService;
import com.drabefen.android.commonapi.IConnectionListener;
import com.drabefen.android.commonapi.IConnectionManager;
import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {
    @Test
    public void vncAndUpnpSessionsReachTheConnectionListener() throws Exception {
        CommonApiHosts.commonApiBehindLicenceGate();
        TmServerDeviceService device = CommonApiHosts.startDeviceService();
        ICommonAPIService api = CommonApiHosts.bindAsClient();
        List<String> heard = new ArrayList<>();
        IConnectionManager connection = api.getConnectionManager(CommonApiHosts.CLIENT, new IConnectionListener.Stub() {
            @Override
            public void onRemoteDisplayConnectionChanged(int count) {
                heard.add("displays " + count);
            }

            @Override
            public void onAudioConnectionsChanged(Bundle capabilities) {
            }

            @Override
            public void onDrabeFenSessionChanged(boolean engaged) {
                heard.add("session " + engaged);
            }
        });
        assertFalse(connection.isDrabeFenSessionEstablished());
        assertEquals(0, connection.getRemoteDisplayConnections());

        // the VNC server tells its listener that a client connected and the session runs
        TmServerCallback vnc = TmServerDeviceService.getVncServerCallback(device);
        vnc.connectedCb("127.0.0.1");
        vnc.runningCb();
        // the UPnP device reports the DrabeFen session as established
        ((TmServerListener) ReflectionHelpers.getField(device, "callbacks")).onResize(1);
        assertTrue(connection.isDrabeFenSessionEstablished());
        assertEquals(1, connection.getRemoteDisplayConnections());

        vnc.disconnectedCb();
        assertEquals(Arrays.asList("displays 1", "session true", "displays 0"), heard);
    }
}
