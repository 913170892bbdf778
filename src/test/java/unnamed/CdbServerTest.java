package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lantarex.cdb.ShadowCdbSession;
import com.lantarex.cdb.ShadowSendCommand;
import com.lantarex.drabefen.ShadowDrabeFenUpnpDevice;
import com.velnenor.drabefen.Host;
import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/** The CDB entry, registered behind the licence gate, launched by a client whose session announces a service. */
@RunWith(RobolectricTestRunner.class)
public class CdbServerTest {
    private static final String URI = "CDB://127.0.0.1:5995";
    private TmServerDeviceService host;
    private CdbServer entry;
    private final Service service = new Service("svc");

    /** A service the app would attach by name (nothing in the app names one). */
    static class Service extends SbpService {
        final CountDownLatch stopped = new CountDownLatch(1);
        volatile boolean alive;

        Service(String name) {
            super(name);
        }

        @Override
        public void onConnected() {
            start();
        }

        @Override
        public void onAlive() {
            alive = true;
        }

        @Override
        public void onStopped() {
            stopped.countDown();
        }
    }

    @Before
    public void registerEntry() {
        host = Host.service(TmServerDeviceService.class).get();
        TmServerDeviceService.initialize(host); // stops at the licence gate
        // as TmServerDeviceService.registerApplications does behind the gate
        entry = new CdbServer("TmServerServiceCDBServer", host, new Vector());
        TmServerDeviceService.getApplicationManager(host).reregisterService(entry);
        entry.services.put(service.getName(), service);
    }

    private void awaitStatus(int status) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; entry.getStatus() != status
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        assertEquals(status, entry.getStatus());
    }

    private ShadowCdbSession launch() throws Exception {
        assertEquals(URI, entry.buildLaunchUri(0, null, "client", "127.0.0.1"));
        awaitStatus(1);
        return Shadow.extract(entry.cdb);
    }

    @Test
    public void launchedSessionAttachesAnnouncedServiceUntilTerminate() throws Exception {
        ShadowDrabeFenUpnpDevice device = Shadow.extract(host.getUpnpDevice());
        assertTrue(device.getApplications().values().stream()
                .anyMatch(app -> "TmServerServiceCDBServer".equals(app.componentName)));

        launch().announce("svc", "other");
        ShadowSendCommand channel = Shadow.extract(service.connection);
        assertEquals(0, channel.getLastRequest()); // SERVICEALIVE
        channel.answer(1);
        assertTrue(service.alive);

        assertTrue(entry.checkAccess(0, null));
        assertTrue(service.stopped.await(5, TimeUnit.SECONDS));
        assertNull(service.connection);
        awaitStatus(3);
    }

    @Test
    public void sessionEndedByTheClientDisconnectsServicesAndRelaunchStartsItAgain() throws Exception {
        ShadowCdbSession session = launch();
        session.announce("svc");

        session.end();
        assertTrue(service.stopped.await(5, TimeUnit.SECONDS));
        awaitStatus(3);
        assertSame(session, launch()); // the same session, started again
    }
}
