package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.util.Base64;

import com.velnenor.drabefen.Host;
import com.velnenor.drabefen.vncserver.service.VncServerService;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The VNC bearers besides MLL, named by a vnccmd's t= and loaded through the session's bearer registry. */
@RunWith(RobolectricTestRunner.class)
public class BearersTest {
    private ClientSession session;

    @Before
    public void bindTheVncService() throws Exception {
        VncServerService service = Host.service(VncServerService.class).get();
        service.onBind(new Intent("com.velnenor.drabefen.vncserver.ACTION_BIND_SERVICE")
                .setClassName(RuntimeEnvironment.getApplication(), VncServerService.class.getName()));
        Field field = VncServerService.class.getDeclaredField("session");
        field.setAccessible(true);
        session = (ClientSession) field.get(service);
    }

    private void command(String command) throws Exception {
        Base64StringEncoder parsed = new Base64StringEncoder();
        parsed.parseCommand(command);
        session.setCallback(parsed);
    }

    private static int freePort() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    @Test
    public void tcpListenBearerAcceptsALoopbackClient() throws Exception {
        int port = freePort();
        command("vnccmd:v=1;t=L;p=" + port);
        Socket client = null;
        for (long end = System.currentTimeMillis() + 5000; client == null; Thread.sleep(20)) {
            try {
                client = new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (java.net.ConnectException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
        client.setSoTimeout(5000);
        byte[] version = new byte[12];
        new DataInputStream(client.getInputStream()).readFully(version);
        assertEquals("RFB 003.008\n", new String(version, "US-ASCII"));
        client.close();
    }

    @Test
    public void dataRelayBearerIdentifiesItselfToTheRelay() throws Exception {
        try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            relay.setSoTimeout(5000);
            command("vnccmd:v=1;t=D;h=127.0.0.1;p=" + relay.getLocalPort()
                    + ";id=" + Base64.encodeToString("unit-7".getBytes(), Base64.NO_WRAP)
                    + ";s=" + Base64.encodeToString("s3cret".getBytes(), Base64.NO_WRAP));
            try (Socket phone = relay.accept()) {
                phone.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(phone.getInputStream());
                byte[] id = new byte[in.readUnsignedByte()];
                in.readFully(id);
                byte[] secret = new byte[in.readUnsignedByte()];
                in.readFully(secret);
                assertArrayEquals("unit-7".getBytes(), id);
                assertArrayEquals("s3cret".getBytes(), secret);
            }
        }
    }
}
