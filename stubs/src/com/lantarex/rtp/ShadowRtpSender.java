// Stand-in for the static natives of com.lantarex.rtp.RtpSender (libvncrtp), the RTP sender.
// connect() opens a UDP socket towards the "rtp://host:port" address it is given and then reports
// the payload type as started through StreamController.setParam (from its own thread, as the
// native side would); destroy reports it stopped through StreamController.getParam. Every send
// goes out as one RFC 3550 RTP packet: version 2, the marker bit, the payload type, a sequence
// number, timestamp and SSRC kept per sender, and the payload bytes; the application sources of a
// send go in a header extension (profile 0, one appId/appData word pair each).
package com.lantarex.rtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(RtpSender.class)
public class ShadowRtpSender {

    private static final int ERROR = -1;
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Stream> streams = new ConcurrentHashMap<>();

    static class Stream {
        final RtpSender sender;
        final StreamController controller;
        final int ssrc;
        InetSocketAddress remote;
        DatagramSocket socket;
        int payloadType;
        int maxPacketSize;
        int bufferDepth;
        int sequence;
        int timestamp;
        boolean started;

        Stream(RtpSender sender, StreamController controller, int ssrc) {
            this.sender = sender;
            this.controller = controller;
            this.ssrc = ssrc;
        }
    }

    @Implementation
    protected static long a(RtpSender sender, StreamController controller) {
        long handle = nextHandle.getAndIncrement();
        streams.put(handle, new Stream(sender, controller, (int) handle));
        return handle;
    }

    @Implementation
    protected static int a(long handle, String primaryAddress, int payloadType, int maxPacketSize, int bufferDepth) {
        Stream s = streams.get(handle);
        if (s == null) {
            return ERROR;
        }
        try {
            URI uri = new URI(primaryAddress);
            s.remote = new InetSocketAddress(uri.getHost(), uri.getPort());
            s.socket = new DatagramSocket();
            s.socket.connect(s.remote);
        } catch (Exception e) {
            return ERROR;
        }
        s.payloadType = payloadType;
        s.maxPacketSize = maxPacketSize;
        s.bufferDepth = bufferDepth;
        s.started = true;
        new Thread(() -> s.controller.setParam(s.sender, payloadType), "rtp-sender-" + handle).start();
        return 0;
    }

    /** Binds the sending socket to the given local port. */
    @Implementation
    protected static int a(long handle, int localPort) {
        Stream s = streams.get(handle);
        if (s == null || s.remote == null) {
            return ERROR;
        }
        try {
            DatagramSocket socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(localPort));
            socket.connect(s.remote);
            s.socket.close();
            s.socket = socket;
            return 0;
        } catch (IOException e) {
            return ERROR;
        }
    }

    /** Packet size for the payload type: {@code bufferDepth} frames of it, at most maxPacketSize. */
    @Implementation
    protected static int a(long handle, long session) {
        Stream s = streams.get(handle);
        ShadowRtpSession.PayloadFormat f = ShadowRtpSession.formats.get(session);
        if (s == null || f == null) {
            return 0;
        }
        int size = f.bytesFor(s.bufferDepth);
        return s.maxPacketSize > 0 ? Math.min(size, s.maxPacketSize) : size;
    }

    /** Send for one application ({@code appId}, {@code appData}; appId 0 names none). */
    @Implementation
    protected static int a(long handle, ByteBuffer payload, int length, int appId, int appData, boolean marker) {
        Stream s = streams.get(handle);
        if (s == null) {
            return ERROR;
        }
        return send(s, s.payloadType, length, marker, new int[] {appId}, new int[] {appData}, appId != 0 ? 1 : 0,
                payload, length);
    }

    @Implementation
    protected static int a(long handle, ByteBuffer payload, int length, long session, int appId, int appData,
            boolean marker) {
        Stream s = streams.get(handle);
        ShadowRtpSession.PayloadFormat f = ShadowRtpSession.formats.get(session);
        if (s == null || f == null) {
            return ERROR;
        }
        return send(s, s.payloadType, f.frames(length), marker, new int[] {appId}, new int[] {appData},
                appId != 0 ? 1 : 0, payload, length);
    }

    @Implementation
    protected static int a(long handle, ByteBuffer payload, int length, long session, int[] appIds, int[] appData,
            int size, boolean marker) {
        Stream s = streams.get(handle);
        ShadowRtpSession.PayloadFormat f = ShadowRtpSession.formats.get(session);
        if (s == null || f == null) {
            return ERROR;
        }
        return send(s, s.payloadType, f.frames(length), marker, appIds, appData, size, payload, length);
    }

    @Implementation
    protected static int a(long handle, ByteBuffer payload, int length, int[] appIds, int[] appData, int size,
            boolean marker) {
        Stream s = streams.get(handle);
        if (s == null) {
            return ERROR;
        }
        return send(s, s.payloadType, length, marker, appIds, appData, size, payload, length);
    }

    /** Frees the sender; a started payload type is reported stopped. */
    @Implementation
    protected static void a(long handle) {
        Stream s = streams.remove(handle);
        if (s == null) {
            return;
        }
        if (s.socket != null) {
            s.socket.close();
        }
        if (s.started) {
            s.controller.getParam(s.sender, s.payloadType);
        }
    }

    /**
     * Sends one RTP packet of the stream's payload type (a registered capture format only sizes the
     * timestamp step: its samples go out as they are); the timestamp then advances by {@code units} (frames of the payload
     * type where it is known, else bytes).
     */
    private static int send(Stream s, int payloadType, int units, boolean marker, int[] appIds, int[] appData,
            int size, ByteBuffer payload, int length) {
        if (s.socket == null) {
            return ERROR;
        }
        int extension = (appIds != null && size > 0) ? 4 + 8 * size : 0;
        ByteBuffer packet = ByteBuffer.allocate(12 + extension + length);
        packet.put((byte) (0x80 | (extension > 0 ? 0x10 : 0)));
        packet.put((byte) ((marker ? 0x80 : 0) | (payloadType & 0x7f)));
        packet.putShort((short) s.sequence++);
        packet.putInt(s.timestamp);
        packet.putInt(s.ssrc);
        if (extension > 0) {
            packet.putShort((short) 0);
            packet.putShort((short) (2 * size));
            for (int i = 0; i < size; i++) {
                packet.putInt(appIds[i]);
                packet.putInt(appData[i]);
            }
        }
        if (length > 0) {
            ByteBuffer data = payload.duplicate();
            data.limit(data.position() + length);
            packet.put(data);
        }
        try {
            s.socket.send(new DatagramPacket(packet.array(), packet.position()));
            s.timestamp += units;
            return 0;
        } catch (IOException e) {
            return ERROR;
        }
    }
}
