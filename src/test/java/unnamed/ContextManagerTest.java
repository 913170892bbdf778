package unnamed;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.os.Bundle;

import com.drabefen.android.commonapi.ICommonAPIService;
import com.drabefen.android.commonapi.IContextListener;
import com.drabefen.android.commonapi.IContextManager;
import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;
import com.velnenor.drabefen.vncserver.service.VncServerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ContextManagerTest {
    @Test
    public void contextReportReachesTheTrackerAndBlockingReachesTheApp() throws Exception {
        CommonApiHosts.commonApiBehindLicenceGate();
        TmServerDeviceService device = CommonApiHosts.startDeviceService();
        ICommonAPIService api = CommonApiHosts.bindAsClient();
        List<String> heard = new ArrayList<>();
        IContextManager context = api.getContextManager(CommonApiHosts.CLIENT, new IContextListener.Stub() {
            @Override
            public void onFramebufferBlocked(int reason, Bundle region) {
                heard.add("blocked " + reason + " " + ParcelUtils.rectFromBundle(region));
            }

            @Override
            public void onFramebufferUnblocked() {
                heard.add("unblocked");
            }

            @Override
            public void onAudioBlocked(int reason) {
            }

            @Override
            public void onAudioUnblocked() {
            }
        });

        Bundle region = new ViewportInfo(new Rect(0, 0, 800, 480), 0x10000, 0x20000).toBundle();
        context.setFramebufferContextInformation(Collections.singletonList(region), true);

        VncServerService vnc = com.velnenor.drabefen.Host.service(VncServerService.class).get();
        Map<String, PackageState> states = ReflectionHelpers.getField(VncServerService.getInputManager(vnc), "packageStates");
        List regions = states.get(CommonApiHosts.CLIENT).regions;
        assertEquals(1, regions.size());
        assertEquals(0x20000, ((ViewportInfo) regions.get(0)).contentCategory);

        // the VNC client blocks the framebuffer, then lifts the block
        TmServerCallback callback = TmServerDeviceService.getVncServerCallback(device);
        callback.fbBlockingNotificationReceivedCb(new Rect(0, 0, 10, 10), new FramebufferBlockingNotification(7, 2));
        callback.fbUnblockedCb(7);
        assertEquals("blocked 2 " + new Rect(0, 0, 10, 10), heard.get(0));
        assertEquals("unblocked", heard.get(1));
        context.setFramebufferContextInformation(Collections.singletonList(region), false);
        callback.fbUnblockedCb(7);
        assertEquals(2, heard.size());
    }
}
