package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.lantarex.rcs.RemoteControlServiceStandIn;
import com.lantarex.vncserver.android.implementation.NativeVncServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * A VNC session on the phone as the service runs it, with the platform's RCS stand-in installed: the
 * server probes and binds the RCS, then a client connects over a loopback socket ("PIPE" bearer).
 */
public final class SessionRig {
    private static Socket serverSide;

    public final Application app = RuntimeEnvironment.getApplication();
    public final RemoteControlServiceStandIn rcs = RemoteControlServiceStandIn.install(app);
    /** The service's session callbacks, which these jobs do not use. */
    static final ExtendedEventListener callbacks = (ExtendedEventListener) Proxy.newProxyInstance(
            SessionRig.class.getClassLoader(), new Class<?>[] { ExtendedEventListener.class }, (p, m, a) -> null);
    /** Its callbacks run on the main looper: Robolectric shows windows only from there. */
    public final VncServerImpl server = new VncServerImpl(app, callbacks, null, callbacks, null, null, Looper.getMainLooper());
    public Socket client;

    /** Starts the server with the RCS connected, then connects a client. */
    public static SessionRig connect() throws Exception {
        SessionRig rig = new SessionRig();
        rig.server.start2();
        rig.waitFor(() -> rig.server.syncRotationThread != null);
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            rig.client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            serverSide = listener.accept();
        }
        rig.server.register("PIPE", PipeBearer.class);
        Base64StringEncoder command = new Base64StringEncoder();
        command.parseCommand("vnccmd:v=1;t=PIPE");
        rig.server.setCallback(command);
        rig.waitFor(() -> rig.rcs.grabs > 0);
        return rig;
    }

    public ClientSession session() {
        return server;
    }

    public NativeVncServer nativeBridge() {
        return server.nativeBridge;
    }

    /** Runs the main looper, its clock in step with the real one, until the condition holds; fails after 20 s. */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
    }

    public void close() throws Exception {
        server.flush();
        client.close();
    }

    public static class PipeBearer implements ServerSession {
        public PipeBearer(Context context) {
        }

        @Override
        public Transport openSession(CommandParser parser, BearerCallback callback) {
            Socket socket = serverSide;
            return new Transport() {
                public boolean isAvailable() {
                    return true;
                }

                public void disconnect() {
                    try {
                        socket.close();
                    } catch (Exception e) {
                    }
                }

                public InputStream getInputStream() {
                    try {
                        return socket.getInputStream();
                    } catch (Exception e) {
                        return null;
                    }
                }

                public OutputStream getOutputStream() {
                    try {
                        return socket.getOutputStream();
                    } catch (Exception e) {
                        return null;
                    }
                }

                public String getName() {
                    return "pipe";
                }

                public String getLabel() {
                    return socket.getInetAddress().getHostAddress();
                }
            };
        }

        @Override
        public ServerInfo2 getServerInfo() {
            return new ServerInfo2() {
                public String getName() {
                    return "PIPE";
                }

                public String getFullName() {
                    return "test socket";
                }

                public String getDescription() {
                    return "test";
                }

                public String getVersion() {
                    return "0";
                }
            };
        }
    }
}
