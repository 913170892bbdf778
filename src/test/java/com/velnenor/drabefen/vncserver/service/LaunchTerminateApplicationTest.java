package com.velnenor.drabefen.vncserver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lantarex.drabefen.ShadowDrabeFenUpnpDevice;
import com.velnenor.drabefen.Host;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppConfig;
import unnamed.ServerStatus;

@RunWith(RobolectricTestRunner.class)
public class LaunchTerminateApplicationTest {
    static final String PKG = "com.android.voicedialer";

    private ShadowDrabeFenUpnpDevice device;
    private TmServerDeviceService service;

    /** Builds the list and returns the launcher app's id in it. */
    private int registerLauncherApp() {
        ApplicationListTest.installLauncherApp(PKG, PKG + ".VoiceDialerActivity", "Voice Dialer");
        service = Host.service(TmServerDeviceService.class).get();
        device = ApplicationListTest.buildList(service);
        int appId = 0;
        for (Map.Entry<Integer, AppConfig> app : device.getApplications().entrySet()) {
            appId = "Voice Dialer".equals(app.getValue().componentName) ? app.getKey() : appId;
        }
        return appId;
    }

    @Test
    public void launchAnswersTheUriAndBringsTheAppUp() throws Exception {
        int appId = registerLauncherApp();
        // a profile other than 0 is refused, and still answered (no URI)
        device.launchApplication("lo", appId, 1);
        await(() -> device.hasLaunchResult(appId));
        assertNull(device.getLaunchResult(appId));

        // registration stops at the DAP entry (hidden attestation key-store names); the client device is the step after it that a launch needs
        Method createClientDevice = TmServerDeviceService.class.getDeclaredMethod("createClientDevice");
        createClientDevice.setAccessible(true);
        createClientDevice.invoke(service);

        // the VNC server is bound and set listening on port 5959 before the answer
        device.launchApplication("lo", appId, 0);
        await(() -> device.getLaunchResult(appId) != null);
        String uri = device.getLaunchResult(appId);
        assertTrue(uri, uri.startsWith("VNC://") && uri.endsWith(":5959"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PKG + ".VoiceDialerActivity", started.getComponent().getClassName());
        assertEquals(ServerStatus.LISTENING, TmServerDeviceService.getVncServer(service).getState().getStatus());

        // an app whose activity can no longer be started is refused (no URI)
        shadowOf(service.getPackageManager()).removePackage(PKG);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        device.launchApplication("lo", appId, 0);
        await(() -> device.getLaunchResult(appId) == null);
    }

    @Test
    public void terminateOfTheShownAppGoesHome() throws Exception {
        int appId = registerLauncherApp();
        ApplicationListTest.showOnTop(service, PKG);

        device.terminateApplication(appId, 0);
        await(() -> device.getTerminateResult(appId, 0) != null);
        assertEquals(Boolean.TRUE, device.getTerminateResult(appId, 0));
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // a profile other than 0 is refused, and still answered
        device.terminateApplication(appId, 1);
        await(() -> device.getTerminateResult(appId, 1) != null);
        assertEquals(Boolean.FALSE, device.getTerminateResult(appId, 1));
    }

    /** Runs the main looper (binds, app threads' posts) until the condition holds, for 20 s at most. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
