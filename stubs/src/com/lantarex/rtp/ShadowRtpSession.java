// Stand-in for the static natives of com.lantarex.rtp.RtpSession (libvncrtp), which models an RTP
// payload type: name, payload type number, clock rate, format code and channel count, kept per
// native handle. Sample size is 2 bytes for linear 16-bit types ("L16" in the name), else 1 byte.
package com.lantarex.rtp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(RtpSession.class)
public class ShadowRtpSession {

    private static final AtomicLong nextHandle = new AtomicLong(1);
    static final Map<Long, PayloadFormat> formats = new ConcurrentHashMap<>();

    static class PayloadFormat {
        final String name;
        final int payloadType;
        final int clockRate;
        final int format;
        final int channels;

        PayloadFormat(String name, int payloadType, int clockRate, int format, int channels) {
            this.name = name;
            this.payloadType = payloadType;
            this.clockRate = clockRate;
            this.format = format;
            this.channels = channels;
        }

        int bytesPerSample() {
            return name != null && name.contains("L16") ? 2 : 1;
        }

        /** Frames in {@code bytes} bytes. */
        int frames(int bytes) {
            return bytesFor(1) == 0 ? 0 : bytes / bytesFor(1);
        }

        /** Bytes taken by {@code frames} frames (one sample per channel). */
        int bytesFor(int frames) {
            return frames * channels * bytesPerSample();
        }
    }

    @Implementation
    protected static long a(String name, int payloadType, int clockRate, int format, int channels) {
        long handle = nextHandle.getAndIncrement();
        formats.put(handle, new PayloadFormat(name, payloadType, clockRate, format, channels));
        return handle;
    }

    @Implementation
    protected static void a(long handle) {
        formats.remove(handle);
    }

    /** Whether one type converts to the other: same clock rate and channel count. */
    @Implementation
    protected static boolean a(long session, long peer) {
        PayloadFormat a = formats.get(session);
        PayloadFormat b = formats.get(peer);
        return a != null && b != null && a.clockRate == b.clockRate && a.channels == b.channels;
    }

    /** Sample size in bytes. */
    @Implementation
    protected static int b(long handle) {
        PayloadFormat f = formats.get(handle);
        return f == null ? 0 : f.bytesPerSample();
    }

    /** Bytes for the given number of frames. */
    @Implementation
    protected static int b(long handle, int frames) {
        PayloadFormat f = formats.get(handle);
        return f == null ? 0 : f.bytesFor(frames);
    }

    /** Payload type number for a format index: the index itself. */
    @Implementation
    protected static int d(int index) {
        return index;
    }
}
