package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.drabefen.android.commonapi.ICommonAPIService;
import com.velnenor.drabefen.Host;
import com.velnenor.drabefen.vncserver.service.CommonApiSampleService;
import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The Common API service and the device service as the tests of the managers need them. No licence exists,
 * so ServiceHost.start() is refused (ApiException 8) right after it made the controller; the tests begin
 * behind that gate by doing the rest of start() themselves.
 */
final class CommonApiHosts {
    static final String CLIENT = "com.example.client";
    static final int CLIENT_UID = 10123;
    static final String DEVICE_SERVICE = "com.velnenor.drabefen.vncserver.service.TmServerDeviceService";

    private CommonApiHosts() {
    }

    /** Creates the Common API service, does what start() does past the licence gate, serves its binds. */
    static ServiceHost commonApiBehindLicenceGate() throws Exception {
        CommonApiSampleService service = Host.service(CommonApiSampleService.class).get();
        ServiceHost host = ReflectionHelpers.getField(service, "host");
        // ApplicationKeyStore's constructor can't run here (its provider name is hidden: KeyFactory throws
        // "missing provider"); a store with no keys answers that no ACMS trust root exists.
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object keyStore = ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(ApplicationKeyStore.class);
        ReflectionHelpers.setField(service.getApplication(), "mDAPAttestationSupport", keyStore);
        ReflectionHelpers.setField(host, "apiService", new CommonApiService(host));
        ReflectionHelpers.setField(host, "session", new AcmsClient(host, new ArrayList(), false));
        ReflectionHelpers.setField(host, "binderDispatcher", new ServiceBinder(host.getController()));
        Host.serveBinds(CommonApiSampleService.class,
                "com.lantarex.drabefen.android.commonapi.BIND", "com.drabefen.android.service.BIND");
        return host;
    }

    /**
     * Starts the device service as the system app does. With no licence it registers nothing, so the test does
     * what it does past that gate: it makes the bridge to the Common API and binds the VNC service.
     */
    static TmServerDeviceService startDeviceService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO); // the user has allowed it
        clientOnScreen(app);
        Host.serveBinds(com.velnenor.drabefen.vncserver.service.VncServerService.class,
                "com.velnenor.drabefen.vncserver.ACTION_BIND_SERVICE");
        TmServerDeviceService service = Host.start(TmServerDeviceService.class,
                new Intent(DEVICE_SERVICE + ".ACTION_START").setClassName(app, DEVICE_SERVICE)
                        .putExtra("interfaces", new String[] { "lo" })).get();
        ReflectionHelpers.callInstanceMethod(service, "createClientDevice");
        ReflectionHelpers.callInstanceMethod(service, "startVncSession", ClassParameter.from(boolean.class, false));
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** A client app binds the Common API; its calls then come from its own uid. */
    static ICommonAPIService bindAsClient() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setPackagesForUid(CLIENT_UID, CLIENT);
        clientOnScreen(app);
        IBinder[] bound = new IBinder[1];
        app.bindService(new Intent("com.drabefen.android.service.BIND").setClassName(app, CommonApiSampleService.class.getName()),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        bound[0] = binder;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, 0);
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowBinder.setCallingUid(CLIENT_UID);
        return ICommonAPIService.Stub.asInterface(bound[0]);
    }

    /** The phone shows the client app: the top task that the device service's monitors read. */
    private static void clientOnScreen(Application app) {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(CLIENT, CLIENT + ".Main");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
    }
}
