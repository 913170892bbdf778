package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.lantarex.vncserver.android.implementation.NativeVncServer;
import com.lantarex.vncserver.android.implementation.ShadowNativeVncServer;
import com.velnenor.drabefen.Host;
import com.velnenor.drabefen.vncserver.service.VncServerService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** The VNC session's Bluetooth-audio extension, as a head unit uses it over the extension channel. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothAudioExtensionTest {
    private static final String CHANNEL = "com.lantarex.bluetooth.audio";

    /** What the native side does when the client speaks on the channel (JNI ignores access). */
    private static void fromClient(NativeVncServer core, String method, Class<?> type, Object value) throws Exception {
        Method m = NativeVncServer.class.getDeclaredMethod(method, String.class, type);
        m.setAccessible(true);
        m.invoke(core, CHANNEL, value);
    }

    @Test
    public void connectWithABadAddressIsRefused() throws Exception {
        VncServerService service = Host.service(VncServerService.class).get();
        service.onBind(new Intent("com.velnenor.drabefen.vncserver.ACTION_BIND_SERVICE")
                .setClassName(RuntimeEnvironment.getApplication(), VncServerService.class.getName()));
        Field session = VncServerService.class.getDeclaredField("session");
        session.setAccessible(true);
        NativeVncServer core = ((VncServerImpl) session.get(service)).nativeBridge;

        fromClient(core, "forwardStringFlag", boolean.class, true);
        ByteBuffer connect = ByteBuffer.allocate(10 + 17 + 4 + 4);
        connect.put((byte) 1).put((byte) 0).putInt(2).putInt(0); // header: version 1.0, type 2 (connect)
        connect.put("ZZ:11:22:33:44:55".getBytes()).putInt(4).put("0000".getBytes()); // address, A2DP, PIN
        fromClient(core, "forwardStringBytes", byte[].class, connect.array());

        ShadowNativeVncServer client = Shadow.extract(core);
        long deadline = System.currentTimeMillis() + 5000;
        while (client.getExtensionMessages(CHANNEL).isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        List<byte[]> replies = client.getExtensionMessages(CHANNEL);
        assertEquals(1, replies.size());
        assertEquals(2, ByteBuffer.wrap(replies.get(0), 2, 4).getInt()); // connection state reply
        assertEquals(6, replies.get(0)[10]); // invalid address
    }
}
