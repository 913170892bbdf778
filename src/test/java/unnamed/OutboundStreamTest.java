package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Looper;

import com.lantarex.drabefen.EndpointInfo;
import com.lantarex.drabefen.UpnpDevice;
import com.velnenor.drabefen.Host;
import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

import java.lang.reflect.Constructor;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The RTP audio entry, registered behind the licence gate, launched by a client. */
@RunWith(RobolectricTestRunner.class)
public class OutboundStreamTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCapture capture;
    private OutboundStream stream;
    private DatagramSocket client;

    @Before
    public void registerEntry() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TmServerDeviceService host = Host.service(TmServerDeviceService.class).get();
        // as TmServerDeviceService.initializeServices does once a licence is loaded
        capture = new AudioCapture(host);
        stream = new OutboundStream("TmServerServiceRTPServer", host, capture, host);
        client = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        client.setSoTimeout(5000);
        // the phone plays music
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
    }

    @After
    public void close() {
        stream.release();
        client.close();
    }

    /** The client profile as the UPnP SDK hands it over: payload types, sample rate, frame length. */
    private static ConnectionState clientProfile(String payloadTypes) throws Exception {
        for (Constructor<?> c : UpnpDevice.class.getDeclaredConstructors()) {
            if (c.getParameterCount() == 17) {
                c.setAccessible(true);
                return (ConnectionState) c.newInstance(1L, "uuid:client", "urn:client", "head unit", "maker", "model",
                        0, 0, false, null, null, null, new EndpointInfo(payloadTypes, 48000, 340), null, null, null,
                        false);
            }
        }
        throw new AssertionError("no UpnpDevice constructor");
    }

    private DatagramPacket hello() throws Exception {
        client.send(new DatagramPacket(new byte[1], 1, InetAddress.getLoopbackAddress(), 4000));
        DatagramPacket rtp = new DatagramPacket(new byte[2048], 2048);
        client.receive(rtp);
        return rtp;
    }

    /** True when the client still gets audio: anything but the end-of-stream packet within half a second. */
    private boolean audioFlows() throws Exception {
        client.setSoTimeout(500);
        DatagramPacket rtp = new DatagramPacket(new byte[2048], 2048);
        try {
            while (true) {
                client.receive(rtp);
                if ((rtp.getData()[1] & 0x80) == 0) {
                    return true;
                }
            }
        } catch (SocketTimeoutException e) {
            return false;
        }
    }

    private void send(String action, int appId) throws Exception {
        app.sendBroadcast(new Intent(action).putExtra("com.velnenor.drabefen.vncserver.extra.AUDIO_BLOCK_APP_ID", appId));
        shadowOf(Looper.getMainLooper()).idle();
        client.setSoTimeout(50);
        try {
            // what was on its way before
            for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; ) {
                client.receive(new DatagramPacket(new byte[2048], 2048));
            }
        } catch (SocketTimeoutException e) {
            // drained
        }
    }

    @Test
    public void blockedAppIsSilencedUntilUnblocked() throws Exception {
        stream.buildLaunchUri(0, clientProfile("99"), "client", "127.0.0.1");
        hello();
        stream.setAppAudioContext(0x42, new int[] { 1 });

        send("com.velnenor.drabefen.vncserver.BLOCK_AUDIO", 0x42);
        assertFalse(audioFlows());
        send("com.velnenor.drabefen.vncserver.UNBLOCK_AUDIO", 0x42);
        assertTrue(audioFlows());
    }

    /** The platform's mixer capture (AudioMixRecord) of phones that have it: silence while {@link #silent}. */
    public static class MixRecord {
        static volatile boolean silent;

        public MixRecord(int sampleRate, int channelMask, int encoding, int size) {
        }

        public static int getMinBufferSize(int sampleRate, int channelMask, int encoding) {
            return 0;
        }

        public int getState() {
            return AudioRecord.STATE_INITIALIZED;
        }

        public int getRecordingState() {
            return AudioRecord.RECORDSTATE_RECORDING;
        }

        public int read(ByteBuffer buffer, int size) {
            return silent ? 0 : size;
        }

        public void startRecording() {
        }

        public void stop() {
        }

        public void release() {
        }
    }

    @Test
    public void stopDuringSilenceEndsTheMixerCapture() throws Exception {
        // as AudioCapture's probe finds AudioMixRecord
        capture.mixRecordClass = MixRecord.class;
        capture.getStateMethod = MixRecord.class.getMethod("getState");
        capture.getRecordingStateMethod = MixRecord.class.getMethod("getRecordingState");
        capture.startRecordingMethod = MixRecord.class.getMethod("startRecording");
        capture.readMethod = MixRecord.class.getMethod("read", ByteBuffer.class, int.class);
        capture.stopMethod = MixRecord.class.getMethod("stop");
        capture.releaseMethod = MixRecord.class.getMethod("release");
        capture.getMinBufferSizeMethod = MixRecord.class.getMethod("getMinBufferSize", int.class, int.class, int.class);
        MixRecord.silent = true;
        stream.buildLaunchUri(0, clientProfile("99"), "client", "127.0.0.1");
        hello();
        Thread capturing = capture.captureThread;
        try {
            // silent: the thread waits between reads; the payload type's stop interrupts it there
            while (capturing.getState() != Thread.State.TIMED_WAITING) {
                Thread.sleep(1);
            }
            capturing.interrupt();
            capturing.join(5000);
            assertFalse(capturing.isAlive());
        } finally {
            MixRecord.silent = false; // a live thread then reads and sees the release's interrupt
        }
    }

    @Test
    public void launchWaitsForTheHelloThenStreamsRtp() throws Exception {
        assertEquals("RTP://127.0.0.1:4000", stream.buildLaunchUri(0, clientProfile("99"), "client", "127.0.0.1"));
        DatagramPacket rtp = hello();
        assertEquals(2, (rtp.getData()[0] & 0xff) >> 6);
        assertEquals(99, rtp.getData()[1] & 0x7f);
        assertTrue("captured audio in the packet", rtp.getLength() > 12);

        assertTrue(stream.checkAccess(0, null));
        assertEquals(StreamState.STOPPED, stream.state);
        new DatagramSocket(4000, InetAddress.getLoopbackAddress()).close(); // terminate freed the port
    }
}
