package com.velnenor.drabefen.vncserver.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import com.lantarex.drabefen.ShadowDrabeFenUpnpDevice;
import com.velnenor.drabefen.Host;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import unnamed.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class ApplicationListTest {

    /** Installs an app whose activity the launcher lists. */
    static void installLauncherApp(String pkg, String cls, String label) {
        ComponentName component = new ComponentName(pkg, cls);
        ActivityInfo activity = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Puts the package's activity on top of the running tasks, as the system does once it shows. */
    static void showOnTop(Context context, String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Top");
        task.numRunning = 1;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /**
     * Runs initializeServices, which stops at the licence gate (no licence can be loaded), then the
     * part behind the gate; returns the UPnP device stand-in the entries were registered in.
     */
    static ShadowDrabeFenUpnpDevice buildList(TmServerDeviceService service) {
        Host.serveBinds(VncServerService.class, "com.velnenor.drabefen.vncserver.ACTION_BIND_SERVICE");
        showOnTop(service, "com.android.launcher");
        TmServerDeviceService.initialize(service);
        try {
            service.registerApplications(new Vector());
        } catch (IllegalArgumentException e) {
            // the DAP key store's JCA provider name is hidden (left empty): registration stops there
            System.out.println("registration stopped: " + e);
        }
        return Shadow.extract(service.getUpnpDevice());
    }

    @Test
    public void listHoldsLauncherAppsAndServicesWithIcons() throws Exception {
        installLauncherApp("com.android.voicedialer", "com.android.voicedialer.VoiceDialerActivity", "Voice Dialer");
        installLauncherApp("com.android.settings", "com.android.settings.Settings", "Settings");
        TmServerDeviceService service = Host.service(TmServerDeviceService.class).get();

        ShadowDrabeFenUpnpDevice device = buildList(service);
        Map<String, Integer> ids = new HashMap<>();
        for (Map.Entry<Integer, AppConfig> app : device.getApplications().entrySet()) {
            ids.put(app.getValue().componentName, app.getKey());
        }

        assertTrue(ids.containsKey("Voice Dialer"));
        assertArrayEquals(new int[] {128, 128}, device.getIconSize(ids.get("Voice Dialer")));
        // packages listed as ignored are left out; the developer screen (own package) is listed
        assertFalse(ids.containsKey("Settings"));
        android.content.pm.PackageManager pm = service.getPackageManager();
        String developerScreen = pm.getActivityInfo(new ComponentName(service,
                com.velnenor.drabefen.vncserver.activity.VNCMobileServer.class), 0).loadLabel(pm).toString();
        assertTrue(ids.containsKey(developerScreen));
        for (String name : new String[] {"TmServerServiceRTPServer", "TMServerServiceVNCServer"}) {
            assertTrue(name, ids.containsKey(name));
        }
        assertNull(device.getIconSize(ids.get("TMServerServiceVNCServer")));
    }

    @Test
    public void clientProfileRerendersIconsAtItsSize() throws Exception {
        installLauncherApp("com.android.voicedialer", "com.android.voicedialer.VoiceDialerActivity", "Voice Dialer");
        TmServerDeviceService service = Host.service(TmServerDeviceService.class).get();
        ShadowDrabeFenUpnpDevice device = buildList(service);

        device.connectClient(0, "Maker", 64, 48);

        assertFalse(device.isClientRejected(0));
        for (Map.Entry<Integer, AppConfig> app : device.getApplications().entrySet()) {
            if ("Voice Dialer".equals(app.getValue().componentName)) {
                assertArrayEquals(new int[] {64, 48}, device.getIconSize(app.getKey()));
            }
        }
    }
}
