package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.util.Pair;

import com.lantarex.vncserver.android.implementation.ShadowNativeVncServer;
import com.velnenor.drabefen.Host;
import com.velnenor.drabefen.vncserver.service.VncServerService;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class ContextInformationTest {

    @Test
    public void packageStateOfTheTopWindowReachesTheClientAsContextEntries() {
        VncServerImpl session = AppBlockingTest.connectedSession();
        ShadowNativeVncServer core = Shadow.extract(session.nativeBridge);
        VncServerController server = (VncServerController) Host.service(VncServerService.class).get()
                .onBind(new Intent(VncServerService.BIND_SERVICE_ACTION));
        // the client's event configuration: context information is wanted from now on
        session.onEventConfig(new ExtendedRecord("en", "US", "en", "US", 0, 0, 0, 0, 0));
        AppBlockingTest.idle(session);
        // the activity monitor reports the window on top
        Rect window = new Rect(0, 0, 800, 480);
        ((ContextInformationReporter) session.getListenerRegistry()).dispatchContext(Collections.singletonList(
                new WindowSnapshot(new ComponentName("com.example.nav", "com.example.nav.Map"), window, 0)), 5);

        // the Common API tells the app's context: application category 0x10001, content category 0x10000
        server.configure("com.example.nav", 0x10001, 0x10000, null);

        List items = (List) core.getSetting("contextInformation");
        assertEquals(1, items.size());
        Pair entry = (Pair) items.get(0);
        assertEquals(window, entry.first);
        assertArrayEquals(new int[] { 0, 96, 96, 0x10001, 0x10000, 0 }, (int[]) entry.second);
    }
}
