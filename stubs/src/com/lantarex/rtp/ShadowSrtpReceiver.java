// Stand-in for the static natives of com.lantarex.rtp.SrtpReceiver (libvncrtp), the RTP receiver:
// handles, and the settings (address, sizes, local port, started) kept per handle. It receives no
// packets, so it reports nothing through ChannelControl.
package com.lantarex.rtp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(SrtpReceiver.class)
public class ShadowSrtpReceiver {

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Receiver> receivers = new ConcurrentHashMap<>();

    static class Receiver {
        final SrtpReceiver receiver;
        final ChannelControl control;
        String address;
        int[] sizes;
        boolean padding;
        int localPort;
        boolean enabled = true;
        boolean started;

        Receiver(SrtpReceiver receiver, ChannelControl control) {
            this.receiver = receiver;
            this.control = control;
        }
    }

    @Implementation
    protected static long a(SrtpReceiver receiver, ChannelControl control) {
        long handle = nextHandle.getAndIncrement();
        receivers.put(handle, new Receiver(receiver, control));
        return handle;
    }

    @Implementation
    protected static int a(long handle, String address, int sc, int rdc, int openChannel, boolean padding) {
        Receiver r = receivers.get(handle);
        if (r == null) {
            return -1;
        }
        r.address = address;
        r.sizes = new int[] {sc, rdc, openChannel};
        r.padding = padding;
        return 0;
    }

    @Implementation
    protected static int a(long handle, int localPort) {
        Receiver r = receivers.get(handle);
        if (r == null) {
            return -1;
        }
        r.localPort = localPort;
        return 0;
    }

    @Implementation
    protected static void a(long handle, boolean enabled) {
        Receiver r = receivers.get(handle);
        if (r != null) {
            r.enabled = enabled;
        }
    }

    @Implementation
    protected static void b(long handle) {
        Receiver r = receivers.get(handle);
        if (r != null) {
            r.started = true;
        }
    }

    @Implementation
    protected static void a(long handle) {
        receivers.remove(handle);
    }
}
