package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.velnenor.drabefen.Host;
import com.velnenor.drabefen.server11.R;
import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;
import com.velnenor.drabefen.vncserver.service.VncServerService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProtectedContentTest {
    static final String TSD = "com.velnenor.drabefen.vncserver.service.TmServerDeviceService";

    /** The phone's remote control service: injects the keys; BACK leaves the app on top. */
    static class PhoneRemoteControl extends RemoteControlClient {
        final List<Integer> keys = new CopyOnWriteArrayList<>();
        final CountDownLatch backReleased = new CountDownLatch(1);

        @Override
        public void sendKeyEvent(KeyEvent event) {
            keys.add(event.getAction() == KeyEvent.ACTION_DOWN ? event.getKeyCode() : -event.getKeyCode());
            if (event.getAction() == KeyEvent.ACTION_UP) {
                AppBlockingTest.showOnTop("com.android.launcher");
                backReleased.countDown();
            }
        }
    }

    @Test
    public void protectedAppOnTopWithNoClientIsClosedWithTheDrmToast() throws Exception {
        Host.serveBinds(VncServerService.class, VncServerService.BIND_SERVICE_ACTION);
        AppBlockingTest.showOnTop("jp.co.mmbi.app");
        VncServerService vnc = Host.service(VncServerService.class).get();
        PhoneRemoteControl phone = new PhoneRemoteControl();
        ((VncServerImpl) vnc.session).remoteControl = phone;
        // the device service has its VNC server bound (no client connected) and goes live on an interface
        TmServerDeviceService device = Host.service(TmServerDeviceService.class).get();
        TmServerDeviceService.setVncServer(device,
                (VncServerController) vnc.onBind(new Intent(VncServerService.BIND_SERVICE_ACTION)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Host.start(TmServerDeviceService.class, new Intent(TSD + ".ACTION_START").setClassName(
                RuntimeEnvironment.getApplication(), TSD).putExtra("interfaces", new String[] { "lo" }));

        assertTrue(phone.backReleased.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(KeyEvent.KEYCODE_BACK, -KeyEvent.KEYCODE_BACK), phone.keys);
        for (long end = System.currentTimeMillis() + 2000; ShadowToast.getLatestToast() == null
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mil_strings_toast_drm_could_not_mirroring_txt),
                ShadowToast.getTextOfLatestToast());
        Host.service(TmServerDeviceService.class).destroy();
    }
}
