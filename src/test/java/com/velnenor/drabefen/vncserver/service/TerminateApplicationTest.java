package com.velnenor.drabefen.vncserver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lantarex.drabefen.ShadowDrabeFenUpnpDevice;
import com.velnenor.drabefen.Host;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class TerminateApplicationTest {
    static final String PKG = "com.android.voicedialer";

    @Test
    public void terminateOfTheShownAppGoesHome() throws Exception {
        ApplicationListTest.installLauncherApp(PKG, PKG + ".VoiceDialerActivity", "Voice Dialer");
        TmServerDeviceService service = Host.service(TmServerDeviceService.class).get();
        ShadowDrabeFenUpnpDevice device = ApplicationListTest.buildList(service);
        int appId = 0;
        for (Map.Entry<Integer, AppConfig> app : device.getApplications().entrySet()) {
            appId = "Voice Dialer".equals(app.getValue().componentName) ? app.getKey() : appId;
        }
        ApplicationListTest.showOnTop(service, PKG);

        device.terminateApplication(appId, 0);
        long end = System.currentTimeMillis() + 5000;
        while (device.getTerminateResult(appId, 0) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Boolean.TRUE, device.getTerminateResult(appId, 0));
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
