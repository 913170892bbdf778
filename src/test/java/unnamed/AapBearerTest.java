package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The USB accessory bearer ("AAP") against a head unit on the other end of the accessory's streams. */
@RunWith(RobolectricTestRunner.class)
public class AapBearerTest {
    private final ExecutorService phone = Executors.newSingleThreadExecutor();
    private final PipedOutputStream toPhone = new PipedOutputStream();
    private final PipedInputStream fromPhone = new PipedInputStream(65536);
    private DataInputStream headUnit;
    private Transport transport;

    @Before
    public void attachAccessory() throws Exception {
        // the accessory's streams, as the phone opens them; the head unit holds the other ends
        AapBearerProvider.open(new PipedInputStream(toPhone, 65536), new PipedOutputStream(fromPhone));
        headUnit = new DataInputStream(fromPhone);
        Base64StringEncoder command = new Base64StringEncoder();
        command.parseCommand("vnccmd:v=1;t=AAP");
        transport = new AapBearerProvider(RuntimeEnvironment.getApplication()).openSession(command, null);
    }

    @After
    public void detach() {
        transport.disconnect();
        phone.shutdownNow();
    }

    private static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + part.length);
            System.arraycopy(part, 0, all, at, part.length);
        }
        return all;
    }

    @Test
    public void nonceHandshakeThenBytesBothWays() throws Exception {
        Future<Boolean> available = phone.submit(() -> transport.isAvailable());
        byte[] hello = new byte[44];
        headUnit.readFully(hello);
        byte[] phoneNonce = Arrays.copyOfRange(hello, 12, 28);
        byte[] dev = new byte[9];
        headUnit.readFully(dev);
        assertArrayEquals(AapBearerProvider.devHeader, dev);

        byte[] headUnitNonce = new byte[16];
        Arrays.fill(headUnitNonce, (byte) 7);
        byte[] header = concat(AapBearerProvider.v02Header, headUnitNonce, phoneNonce);
        toPhone.write(header); // the head unit echoes the phone's nonce: framing 2
        assertTrue(available.get(5, TimeUnit.SECONDS));

        transport.getOutputStream().write("ping".getBytes());
        byte[] frame = new byte[48];
        headUnit.readFully(frame);
        assertArrayEquals(concat(AapBearerProvider.v02Header, phoneNonce, headUnitNonce, "ping".getBytes()), frame);

        toPhone.write(concat(header, "pong".getBytes()));
        byte[] received = new byte[4];
        new DataInputStream(transport.getInputStream()).readFully(received);
        assertArrayEquals("pong".getBytes(), received);
    }

    @Test
    public void truncatedHandshakeIsRefused() throws Exception {
        Future<Boolean> available = phone.submit(() -> transport.isAvailable());
        headUnit.readFully(new byte[44 + 9]);
        toPhone.write(new byte[] { 1, 2, 3 });
        assertFalse(available.get(5, TimeUnit.SECONDS));
    }
}
