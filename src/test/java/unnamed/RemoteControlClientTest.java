package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.lantarex.rcs.RemoteControlServiceStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlClientTest {
    @Test
    public void aServiceNotSignedLikeThePlatformIsNotBound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RemoteControlServiceStandIn.install(app);
        PackageManager pm = app.getPackageManager();
        PackageInfo rcs = pm.getPackageInfo(RemoteControlServiceStandIn.PACKAGE, PackageManager.GET_SIGNATURES);
        rcs.signatures = new Signature[] { new Signature("01020304") };
        shadowOf(pm).installPackage(rcs);
        ComponentName service = new ComponentName(rcs.packageName, RemoteControlServiceStandIn.class.getName());
        shadowOf(pm).addServiceIfNotPresent(service);
        shadowOf(pm).addIntentFilterForService(service, new IntentFilter("com.lantarex.rcs.BIND"));
        List<Integer> statuses = new CopyOnWriteArrayList<>();

        RemoteControlClient.connect(app, new ConnectionListener() {
            public void onReady() {
            }

            public void onStatus(int status) {
                statuses.add(status);
            }

            public void onStateChange(boolean connected, boolean receiving) {
            }
        }, null);

        assertEquals(List.of(3), statuses);
        assertTrue(RemoteControlClient.isServiceAvailable(app));
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }
}
