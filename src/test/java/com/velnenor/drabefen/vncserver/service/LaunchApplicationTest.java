package com.velnenor.drabefen.vncserver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lantarex.drabefen.ShadowDrabeFenUpnpDevice;
import com.velnenor.drabefen.Host;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class LaunchApplicationTest {
    static final String PKG = "com.android.voicedialer";

    /** An interface of this machine with an IPv4 address the client could reach, else loopback. */
    static String clientFacingInterface() throws Exception {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (!address.isLoopbackAddress() && !address.isLinkLocalAddress() && address instanceof Inet4Address) {
                    return ni.getName();
                }
            }
        }
        return "lo";
    }

    /** Lets the main looper run (binds, posted work) until the condition holds, for at most 10 s. */
    static void await(BooleanSupplier condition, Runnable onEachStep) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            onEachStep.run();
            Thread.sleep(10);
        }
    }

    @Test
    public void launchShowsTheAppAndTerminateGoesHome() throws Exception {
        ApplicationListTest.installLauncherApp(PKG, PKG + ".VoiceDialerActivity", "Voice Dialer");
        TmServerDeviceService service = Host.service(TmServerDeviceService.class).get();
        ShadowDrabeFenUpnpDevice device = ApplicationListTest.buildList(service);
        int id = 0;
        for (Map.Entry<Integer, AppConfig> app : device.getApplications().entrySet()) {
            id = "Voice Dialer".equals(app.getValue().componentName) ? app.getKey() : id;
        }
        String iface = clientFacingInterface();

        final int appId = id;
        device.launchApplication(iface, appId, 0);
        final Intent[] started = new Intent[1];
        await(() -> device.hasLaunchResult(appId), () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                started[0] = next;
                ApplicationListTest.showOnTop(service, next.getComponent().getPackageName());
            }
        });
        assertEquals("VNC://" + service.getInterfaceIp(iface) + ":5959", device.getLaunchResult(appId));
        assertEquals(PKG + ".VoiceDialerActivity", started[0].getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started[0].getAction());

        device.terminateApplication(appId, 0);
        await(() -> device.getTerminateResult(appId, 0) != null, () -> { });
        assertEquals(Boolean.TRUE, device.getTerminateResult(appId, 0));
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // an app id that was never registered is refused
        final int unknown = appId + 1000;
        device.launchApplication(iface, unknown, 0);
        await(() -> device.hasLaunchResult(unknown), () -> { });
        assertTrue(device.hasLaunchResult(unknown));
        assertNull(device.getLaunchResult(unknown));
    }
}
