package com.velnenor.drabefen.vncserver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.velnenor.drabefen.Host;
import com.velnenor.drabefen.server11.R;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.ServerStatus;
import unnamed.TcpInBearer;
import unnamed.VncServerController;
import unnamed.VncServerImpl;
import unnamed.VncServerListener;

/**
 * The VNC session job: the device service binds VncServerService, sends the listen command, and a
 * client connects over the MLL (TCP) bearer. The phone's remote-control service is not part of
 * this job: the tests raise its "available" report (status 0) on the session, as its client does.
 */
@RunWith(RobolectricTestRunner.class)
public class VncServerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> callbacks = new CopyOnWriteArrayList<>();
    private VncServerService service;
    private VncServerController server;
    private int port;

    @Before
    public void bind() throws Exception {
        Host.serveBinds(VncServerService.class, VncServerService.BIND_SERVICE_ACTION);
        service = Host.service(VncServerService.class).get();
        app.bindService(new Intent(VncServerService.BIND_SERVICE_ACTION).setClassName(app, VncServerService.class.getName()),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        server = (VncServerController) binder;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        idle();
        server.setListener((VncServerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { VncServerListener.class }, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "listener";
                    }
                    callbacks.add(method.getName() + (args != null && args[0] instanceof Integer ? "(" + args[0] + ")" : ""));
                    return null;
                }));
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
    }

    @After
    public void stop() {
        server.stop();
        Host.service(VncServerService.class).destroy();
    }

    @Test
    public void clientConnectsOverTcpAndTheSessionRuns() throws Exception {
        server.setAddress("vnccmd:v=1;t=MLL;p=" + port + ";listenany=1");
        remoteControlAvailable();
        awaitStatus(ServerStatus.LISTENING);
        assertTrue(TcpInBearer.isListening());

        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
            awaitStatus(ServerStatus.RUNNING);
            await(() -> callbacks.contains("runningCb"));
            // listening, then connecting, then running (display updates may come in between)
            assertTrue(callbacks.indexOf("listeningCb") < callbacks.indexOf("connectingCb"));
            assertTrue(callbacks.indexOf("connectingCb") < callbacks.indexOf("runningCb"));
            Notification shown = shadowOf(service).getLastForegroundNotification();
            assertEquals(app.getString(R.string.notifier_connected_ticker, "127.0.0.1"), shown.tickerText.toString());
        }
    }

    @Test
    public void droppedClientIsReportedAndListeningResumes() throws Exception {
        server.setAddress("vnccmd:v=1;t=MLL;p=" + port + ";listenany=1");
        remoteControlAvailable();
        awaitStatus(ServerStatus.LISTENING);
        new Socket(InetAddress.getLoopbackAddress(), port).close();

        await(() -> callbacks.contains("errorCb(20)"));
        awaitStatus(ServerStatus.LISTENING);
        try (Socket again = new Socket(InetAddress.getLoopbackAddress(), port)) {
            awaitStatus(ServerStatus.RUNNING);
        }
    }

    @Test
    public void refusedBearerReportsItsOwnError() {
        server.setAddress("vnccmd:v=1;t=USB;p=" + port);
        remoteControlAvailable();
        await(() -> callbacks.contains("errorCb(44)"));
        assertEquals(ServerStatus.ERROR, server.getState().getStatus());
        assertFalse(TcpInBearer.isListening());

        // a known bearer's own refusal keeps its code: the data relay takes ids of 32 bytes at most
        callbacks.clear();
        server.setAddress("vnccmd:v=1;t=D;id=" + "A".repeat(44) + ";s=AAAA;h=127.0.0.1;p=" + port);
        remoteControlAvailable();
        await(() -> callbacks.contains("errorCb(44)"));
        assertFalse(callbacks.contains("errorCb(102)"));
    }

    /** The remote-control service client reports the service available (status 0). */
    private void remoteControlAvailable() {
        ((VncServerImpl) service.session).onStatus(0);
    }

    private void awaitStatus(ServerStatus status) {
        await(() -> server.getState().getStatus() == status);
    }

    /** Runs the main looper (where listeners are told) until the condition holds, for 5 s at most. */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
