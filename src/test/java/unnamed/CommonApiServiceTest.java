package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.DeadObjectException;
import android.os.IBinder;

import com.drabefen.android.commonapi.ICommonAPIService;
import com.drabefen.android.commonapi.IConnectionListener;
import com.velnenor.drabefen.Host;
import com.velnenor.drabefen.vncserver.service.CommonApiSampleService;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class CommonApiServiceTest {
    /** A client's connection listener that ignores what it is told. */
    static class QuietListener extends IConnectionListener.Stub {
        @Override
        public void onRemoteDisplayConnectionChanged(int count) {
        }

        @Override
        public void onAudioConnectionsChanged(android.os.Bundle capabilities) {
        }

        @Override
        public void onDrabeFenSessionChanged(boolean engaged) {
        }
    }

    static final IConnectionListener LISTENER = new QuietListener();

    @Test
    public void clientBindGetsTheBinderOnlyPastTheLicenceGate() throws Exception {
        CommonApiSampleService service = Host.service(CommonApiSampleService.class).get();
        assertNull("no licence: start() is refused", service.onBind(new Intent("com.drabefen.android.service.BIND")));

        CommonApiHosts.commonApiBehindLicenceGate();
        ICommonAPIService api = CommonApiHosts.bindAsClient();
        assertNotNull(api);
        assertEquals(1, api.getCommonAPIServiceApiLevel());
        assertNotNull(api.getConnectionManager(CommonApiHosts.CLIENT, LISTENER));
    }

    @Test
    public void unknownCallersAndBadCallsGetTheErrorsOfTheCode() throws Exception {
        CommonApiHosts.commonApiBehindLicenceGate();
        ICommonAPIService api = CommonApiHosts.bindAsClient();

        ShadowBinder.setCallingUid(CommonApiHosts.CLIENT_UID + 1); // a uid that owns no package
        assertFails(IllegalArgumentException.class, () -> api.getConnectionManager(CommonApiHosts.CLIENT, LISTENER));
        assertFails(IllegalArgumentException.class, () -> api.applicationStopping(CommonApiHosts.CLIENT));

        ShadowBinder.setCallingUid(CommonApiHosts.CLIENT_UID);
        assertFails(IllegalArgumentException.class, () -> api.getConnectionManager(null, LISTENER));
        assertFails(IllegalArgumentException.class, () -> api.getConnectionManager(CommonApiHosts.CLIENT, null));
        // a client that died before its death could be watched leaves no binding behind
        IConnectionListener dead = new QuietListener() {
            @Override
            public IBinder asBinder() {
                return (IBinder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IBinder.class },
                        (proxy, method, args) -> {
                            throw new DeadObjectException(); // linkToDeath, the only call made
                        });
            }
        };
        assertFails(IllegalStateException.class, () -> api.getConnectionManager(CommonApiHosts.CLIENT, dead));
        api.getConnectionManager(CommonApiHosts.CLIENT, LISTENER);
        assertFails(IllegalStateException.class, () -> api.getConnectionManager(CommonApiHosts.CLIENT, LISTENER));
    }

    interface Call {
        void run() throws Exception;
    }

    static void assertFails(Class<? extends Exception> expected, Call call) throws Exception {
        try {
            call.run();
            fail("expected " + expected.getSimpleName());
        } catch (Exception e) {
            assertTrue(e.toString(), expected.isInstance(e));
        }
    }
}
