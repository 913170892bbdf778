package com.velnenor.drabefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import com.lantarex.rcs.RemoteControlServiceStandIn;
import com.velnenor.drabefen.system.CredentialProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The part of Android's host that Robolectric leaves to the test: one instance of each of the app's services,
 * created on first use, and binds with the given actions answered by that instance's onBind. The phone it plays
 * shows its home screen, has the platform's remote-control service and the system app com.velnenor.drabefen.system
 * with its credential provider (a stand-in that refuses every request).
 */
public final class Host {
    private static Application app;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private Host() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> ServiceController<T> service(Class<T> cls) {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            services.clear();
            phone();
            RemoteControlServiceStandIn.install(app);
        }
        return (ServiceController<T>) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create());
    }

    private static void phone() {
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.baseActivity = home.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        home.numActivities = 1;
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(home));

        ProviderInfo provider = new ProviderInfo();
        provider.authority = CredentialProvider.AUTHORITY;
        provider.packageName = "com.velnenor.drabefen.system";
        provider.name = CredentialProvider.class.getName();
        PackageInfo system = new PackageInfo();
        system.packageName = provider.packageName;
        system.providers = new ProviderInfo[] { provider };
        shadowOf(app.getPackageManager()).installPackage(system);
        Robolectric.buildContentProvider(CredentialProvider.class).create(provider);
    }

    /** Starts the service as the system does: created once, then onStartCommand with the intent. */
    public static <T extends Service> ServiceController<T> start(Class<T> cls, Intent intent) {
        return service(cls).withIntent(intent).startCommand(0, 1);
    }

    /** Lets the app's binds of cls with these actions reach the service's own binder. */
    public static void serveBinds(Class<? extends Service> cls, String... actions) {
        Service service = service(cls).get();
        for (String action : actions) {
            Intent intent = new Intent(action).setClassName(app, cls.getName());
            // the app's binds name the component, some with the package set as well
            for (Intent bind : new Intent[] { intent, new Intent(intent).setPackage(app.getPackageName()) }) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                        new ComponentName(app, cls), service.onBind(bind));
            }
        }
    }
}
