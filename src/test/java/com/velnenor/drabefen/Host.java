package com.velnenor.drabefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.lantarex.rcs.RemoteControlServiceStandIn;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The part of Android's host that Robolectric leaves to the test: one instance of each of the app's services,
 * created on first use, and binds with the given actions answered by that instance's onBind. The phone has the
 * platform's remote-control service.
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
            RemoteControlServiceStandIn.install(app);
        }
        return (ServiceController<T>) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create());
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
