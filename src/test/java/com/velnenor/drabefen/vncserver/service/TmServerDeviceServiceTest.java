package com.velnenor.drabefen.vncserver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lantarex.drabefen.ShadowDrabeFenUpnpDevice;
import com.velnenor.drabefen.Host;
import com.velnenor.drabefen.server11.R;
import com.velnenor.drabefen.service.DrabeFenServerEntranceActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class TmServerDeviceServiceTest {
    private static final String ACTION = TmServerDeviceService.class.getName();
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent intent(String action, String... interfaces) {
        Intent intent = new Intent(ACTION + action).setClass(app, TmServerDeviceService.class);
        return interfaces.length == 0 ? intent : intent.putExtra("interfaces", interfaces);
    }

    private static int advertisedPort(TmServerDeviceService service, String iface) {
        return Shadow.<ShadowDrabeFenUpnpDevice>extract(service.getUpnpDevice()).advertisedPort(iface);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startAdvertisesOnTheInterfaceAndStopTearsDown() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ServiceController<TmServerDeviceService> controller = Host.start(TmServerDeviceService.class, intent(".ACTION_START", "lo"));
        idle();
        TmServerDeviceService service = controller.get();

        int port = advertisedPort(service, "lo");
        new Socket(InetAddress.getLoopbackAddress(), port).close();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notifier_connecting_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, service.getAppList().getApplications().size()); // the licence is refused: no app registered

        controller.withIntent(intent(".ACTION_STOP")).startCommand(0, 2);
        idle();
        assertEquals(-1, advertisedPort(service, "lo"));
        assertTrue(shadowOf(service).isForegroundStopped());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("com.velnenor.drabefen.vncserver.RESET_AUDIO", broadcasts.get(broadcasts.size() - 1).getAction());
        Intent reset = shadowOf(app).getNextStartedService();
        assertEquals(VncServerService.class.getName(), reset.getComponent().getClassName());
        assertEquals("com.velnenor.drabefen.vncserver.ACTION_RESET", reset.getAction());
        controller.destroy();
    }

    @Test
    public void deniedPermissionQueuesTheInterfacesUntilTheUserGrantsIt() {
        ServiceController<TmServerDeviceService> controller = Host.start(TmServerDeviceService.class, intent(".ACTION_START", "lo"));
        TmServerDeviceService service = controller.get();
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(DrabeFenServerEntranceActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(DrabeFenServerEntranceActivity.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertEquals(Collections.singleton("lo"), TmServerDeviceService.getPendingInterfaces(service));
        assertNull(service.getUpnpDevice());

        DrabeFenServerEntranceActivity activity = Robolectric.buildActivity(DrabeFenServerEntranceActivity.class, request).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(0, new String[] { Manifest.permission.RECORD_AUDIO },
                new int[] { PackageManager.PERMISSION_GRANTED });
        idle();

        assertTrue(advertisedPort(service, "lo") > 0);
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        controller.destroy();
    }
}
