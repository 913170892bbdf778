package com.velnenor.drabefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric, which plays the phone: the system app starts the device service on a
 * network interface, and a user opens the developer screen with its secret code. Prints what the app logs
 * and shows. Run with `mvn -q test-compile exec:java`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static final String SERVICE = "com.velnenor.drabefen.vncserver.service.TmServerDeviceService";
    static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    static final String INTERFACE = System.getProperty("drabefen.interface", "lo");

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(f -> System.out.println("start failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        System.out.println("== system app: " + SERVICE + ".ACTION_START on " + INTERFACE);
        Intent start = new Intent(SERVICE + ".ACTION_START").setClassName(app, SERVICE)
                .putExtra("interfaces", new String[] { INTERFACE });
        serveBinds("com.velnenor.drabefen.vncserver.service.VncServerService",
                "com.velnenor.drabefen.vncserver.ACTION_BIND_SERVICE");
        serveBinds("com.velnenor.drabefen.vncserver.service.CommonApiSampleService",
                "com.lantarex.drabefen.android.commonapi.BIND", "com.drabefen.android.service.BIND");
        serveBinds(SERVICE, "unnamed.ClientSetProvider");
        ServiceController<? extends Service> service = startService(start);
        idle();
        showStartedActivities(app);
        showNotifications(app);

        System.out.println("== user dials *#*#6477675465#*#*");
        sendBroadcastAsSystem(app, new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://6477675465")));
        idle();
        showStartedActivities(app);

        if (service != null) {
            System.out.println("== system app: " + SERVICE + ".ACTION_STOP");
            service.withIntent(new Intent(SERVICE + ".ACTION_STOP").setClassName(app, SERVICE)).startCommand(0, 2);
            idle();
            showNotifications(app);
        }
    }

    @SuppressWarnings("unchecked")
    static ServiceController<? extends Service> startService(Intent intent) {
        Class<? extends Service> cls = (Class<? extends Service>) load(intent.getComponent().getClassName());
        return cls == null ? null : Host.start(cls, intent);
    }

    @SuppressWarnings("unchecked")
    static void serveBinds(String service, String... actions) {
        Class<? extends Service> cls = (Class<? extends Service>) load(service);
        if (cls != null) {
            Host.serveBinds(cls, actions);
        }
    }

    /** Delivers a broadcast to the receivers that the manifest declares for it (with their data filters). */
    static void sendBroadcastAsSystem(Application app, Intent intent) throws Exception {
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            BroadcastReceiver r = (BroadcastReceiver) load(receiver.activityInfo.name).getDeclaredConstructor().newInstance();
            r.onReceive(app, intent);
        }
    }

    /** Opens each activity that the app started, as the system would, and prints its texts. */
    @SuppressWarnings("unchecked")
    static void showStartedActivities(Application app) {
        Intent next;
        Activity last = null;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("-- started activity: " + next);
            if (REQUEST_PERMISSIONS.equals(next.getAction()) && last != null) {
                String[] names = next.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                System.out.println("-- the user grants " + String.join(", ", names));
                shadowOf(app).grantPermissions(names);
                int[] granted = new int[names.length];
                last.onRequestPermissionsResult(shadowOf(last).getLastRequestedPermission().requestCode, names, granted);
                idle();
                continue;
            }
            Class<? extends Activity> cls = next.getComponent() == null ? null
                    : (Class<? extends Activity>) load(next.getComponent().getClassName());
            if (cls == null) {
                continue;
            }
            last = Robolectric.buildActivity(cls, next).setup().get();
            idle();
            printTexts(last.getWindow().getDecorView());
        }
    }

    static void showNotifications(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            System.out.println("-- notification " + n.getId() + ": "
                    + n.getNotification().extras.getCharSequence("android.title") + " / "
                    + n.getNotification().extras.getCharSequence("android.text"));
        }
    }

    static void printTexts(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            System.out.println("-- " + name + " is not built yet (README: what is left)");
            return null;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
