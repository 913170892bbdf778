package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lantarex.vncserver.android.implementation.ShadowNativeVncServer;
import com.velnenor.drabefen.Host;
import com.velnenor.drabefen.vncserver.service.VncServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatusTest {

    @Test
    public void deviceStatusReplyCarriesTheFlagsTheAppSet() {
        VncServerImpl session = AppBlockingTest.connectedSession();
        ShadowNativeVncServer core = Shadow.extract(session.nativeBridge);
        VncServerController server = (VncServerController) Host.service(VncServerService.class).get()
                .onBind(new Intent(VncServerService.BIND_SERVICE_ACTION));

        // the app sets the first flag on, the second off (bits 10-11 and 8-9 of the reply)
        assertTrue(server.tryAcceptConnection(true, false));
        // the client sends its device status (drive mode disabled); the core asks for the reply
        session.onDeviceStatusRequest(new DeviceStatus(0x20000), new DeviceStatus(0x1));
        AppBlockingTest.idle(session);

        assertEquals(0x1 | 3 << 10 | 2 << 8, core.getSetting("deviceStatus"));
        assertEquals(0x20000, server.getDriveMode());
    }
}
