// Stand-in for the natives of com.lantarex.vncserver.android.implementation.NativeVncServer
// (libvncserver), the VNC/RFB server core. Named by class name, so that it compiles while
// NativeVncServer itself waits for VncServerImpl. Each server object keeps its own core state:
// a non-zero handle from initialize, the framebuffer it was given, the settings the app made (with
// the device status reply and the blocking notifications answered), and
// an output queue of RFB bytes for the client: the ProtocolVersion ("RFB 003.008\n") when a
// session starts, ServerInit when asked for, ServerCutText for the clipboard. The session loop
// gets real byte counts back: input is consumed whole (the stand-in does not parse client
// messages), output is handed out as far as the queue holds bytes. Of the callbacks it only
// raises activate() (core active, session running) at the first pass of a connected session; the
// forward* callbacks answer client messages, which it does not parse.
package com.lantarex.vncserver.android.implementation;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

import unnamed.ConnectionState2;

@DoNotInstrument
@Implements(className = "com.lantarex.vncserver.android.implementation.NativeVncServer")
public class ShadowNativeVncServer {

    private static final int RFB_MAJOR = 3;
    private static final int RFB_MINOR = 8;
    private static final AtomicLong nextHandle = new AtomicLong(1);

    @RealObject
    private NativeVncServer realObject;

    private long handle;
    /** Set once activate() was raised for the current connection; cleared when it ends (M). */
    private boolean activated;
    private String[] identity;
    private String desktopName;
    private int width;
    private int height;
    private int stride;
    private ByteBuffer frameBuffer;
    private FileDescriptor frameBufferDescriptor;
    private int rate;
    private boolean throttled;
    private long bytesReceived;
    private ByteArrayOutputStream output = new ByteArrayOutputStream();
    private byte[] pending = new byte[0];
    private int pendingOffset;
    private Rect lastDirtyRect;
    private final List<String> extensions = new ArrayList<>();
    private final List<int[]> featureChecks = new ArrayList<>();
    private final Map<String, List<byte[]>> extensionMessages = new HashMap<>();
    private final Map<Integer, byte[]> descriptions = new HashMap<>();
    private final Map<String, Object> settings = new HashMap<>();
    private int[][] eventMapping;
    private final List<Integer> handledBlockings = new ArrayList<>();

    @Implementation
    protected long a(String hostname, String serverType, String deviceName, String deviceType, Class c1, Class c2,
            Class c3, Class c4, Class c5, Class c6, Class c7, Class c8) {
        identity = new String[] {hostname, serverType, deviceName, deviceType};
        desktopName = deviceName;
        startSession();
        handle = nextHandle.getAndIncrement();
        return handle;
    }

    @Implementation
    protected void V() {
        handle = 0;
        output.reset();
        pending = new byte[0];
        pendingOffset = 0;
    }

    /** Reset: a hard reset also forgets the settings; either way a new session starts. */
    @Implementation
    protected void h(boolean hard) {
        if (hard) {
            settings.clear();
            eventMapping = null;
        }
        startSession();
    }

    // The session loop.

    @Implementation
    protected int P() {
        if (handle != 0 && !activated && realObject.state == ConnectionState2.Connected) {
            activated = true;
            realObject.activate();
        }
        return handle != 0 ? 0 : 102;
    }

    /** Longest wait before the next pass: one frame interval at the rate limit, else one second. */
    @Implementation
    protected int L() {
        return rate > 0 ? Math.max(1, 1000 / rate) : 1000;
    }

    @Implementation
    protected int W() {
        return 0;
    }

    @Implementation
    protected boolean G() {
        return false;
    }

    /** No framebuffer update is ever waiting: updates are only sent on a client's request. */
    @Implementation
    protected boolean H() {
        return false;
    }

    @Implementation
    protected boolean I() {
        return false;
    }

    @Implementation
    protected boolean J() {
        return true;
    }

    @Implementation
    protected boolean K() {
        return false;
    }

    @Implementation
    protected int N() {
        return 0;
    }

    @Implementation
    protected int O() {
        return 0;
    }

    /** End of a connection: what was not sent is dropped. */
    @Implementation
    protected void M() {
        activated = false;
        output.reset();
        pending = new byte[0];
        pendingOffset = 0;
    }

    /** Input from the client: consumed whole. */
    @Implementation
    protected int a(byte[] data, int offset, int length) {
        bytesReceived += length;
        return length;
    }

    /** Output for the client: as many queued bytes as fit. */
    @Implementation
    protected int b(byte[] buffer, int offset, int length) {
        if (pendingOffset == pending.length) {
            pending = output.toByteArray();
            pendingOffset = 0;
            output.reset();
        }
        int count = Math.min(length, pending.length - pendingOffset);
        System.arraycopy(pending, pendingOffset, buffer, offset, count);
        pendingOffset += count;
        return count;
    }

    @Implementation
    protected void c(int x, int y, int w, int h) {
        lastDirtyRect = new Rect(x, y, x + w, y + h);
    }

    @Implementation
    protected void i(boolean throttled) {
        this.throttled = throttled;
    }

    // Server messages.

    @Implementation
    protected int T() {
        return RFB_MAJOR;
    }

    /** ServerInit: framebuffer size, pixel format (from the framebuffer's bytes per pixel), name. */
    @Implementation
    protected void Q() {
        int bytesPerPixel = width > 0 ? Math.max(1, stride / width) : 4;
        boolean sixteen = bytesPerPixel == 2;
        byte[] name = (desktopName == null ? "" : desktopName).getBytes(StandardCharsets.UTF_8);
        ByteBuffer m = ByteBuffer.allocate(24 + name.length);
        m.putShort((short) width).putShort((short) height);
        m.put((byte) (8 * bytesPerPixel)).put((byte) (sixteen ? 16 : 24)).put((byte) 0).put((byte) 1);
        m.putShort((short) (sixteen ? 31 : 255)).putShort((short) (sixteen ? 63 : 255)).putShort((short) (sixteen ? 31 : 255));
        m.put((byte) (sixteen ? 11 : 16)).put((byte) (sixteen ? 5 : 8)).put((byte) 0);
        m.put(new byte[3]);
        m.putInt(name.length).put(name);
        output.write(m.array(), 0, m.position());
    }

    /** ServerCutText with the clipboard text. */
    @Implementation
    protected void f(byte[] text) {
        ByteBuffer m = ByteBuffer.allocate(8 + text.length);
        m.put((byte) 3).put(new byte[3]).putInt(text.length).put(text);
        output.write(m.array(), 0, m.position());
    }

    @Implementation
    protected void g(String name) {
        desktopName = name;
    }

    // Framebuffer.

    @Implementation
    protected void a(int width, int height, int stride, int flags, int mode) {
        this.width = width;
        this.height = height;
        this.stride = stride;
        settings.put("framebufferFlags", new int[] {flags, mode});
        frameBuffer = ByteBuffer.allocateDirect(stride * height);
    }

    @Implementation
    protected void a(FileDescriptor fd, int length) {
        frameBufferDescriptor = fd;
        if (frameBuffer == null || frameBuffer.capacity() != length) {
            frameBuffer = ByteBuffer.allocateDirect(length);
        }
    }

    @Implementation
    protected ByteBuffer aa() {
        return frameBuffer;
    }

    @Implementation
    protected void c(Rect bounds) {
        bounds.set(0, 0, width, height);
    }

    // Registrations that hand back what they were given.

    @Implementation
    protected int h(String name) {
        int index = extensions.indexOf(name);
        if (index < 0) {
            extensions.add(name);
            index = extensions.size() - 1;
        }
        return index + 1;
    }

    @Implementation
    protected int c(int[] features) {
        featureChecks.add(features.clone());
        return featureChecks.size();
    }

    @Implementation
    protected void b(int feature, byte[] description) {
        descriptions.put(feature, description);
    }

    @Implementation
    protected byte[] k(int feature) {
        return descriptions.get(feature);
    }

    /** An extension message queued for the client, kept per extension name as the client would get it. */
    @Implementation
    protected synchronized void b(int extension, byte[] data, int offset, int length) {
        byte[] message = new byte[length];
        System.arraycopy(data, offset, message, 0, length);
        extensionMessages.computeIfAbsent(extensions.get(extension - 1), k -> new ArrayList<>()).add(message);
    }

    /** The messages the app sent the client on the named extension. */
    public synchronized List<byte[]> getExtensionMessages(String name) {
        return new ArrayList<>(extensionMessages.getOrDefault(name, new ArrayList<>()));
    }

    @Implementation
    protected byte[] i(String description) {
        return description.getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected void d(int[] events, int[] keys, int[] modifiers, int[] flags, int[] values) {
        eventMapping = new int[][] {events.clone(), keys.clone(), modifiers.clone(), flags.clone(), values.clone()};
    }

    @Implementation
    protected void c(int[] events, int[] keys, int[] modifiers, int[] flags, int[] values) {
        if (eventMapping != null) {
            int[][] target = {events, keys, modifiers, flags, values};
            for (int i = 0; i < target.length; i++) {
                System.arraycopy(eventMapping[i], 0, target[i], 0, Math.min(eventMapping[i].length, target[i].length));
            }
        }
    }

    // Settings kept as given.

    @Implementation
    protected void j(int rate) {
        this.rate = rate;
    }

    @Implementation
    protected void g(int capability, int value) {
        settings.put("capability" + capability, value);
    }

    @Implementation
    protected void d(int capability, boolean critical) {
        settings.put("critical" + capability, critical);
    }

    @Implementation
    protected void c(int feature, boolean enabled) {
        settings.put("feature" + feature, enabled);
    }

    @Implementation
    protected void b(boolean enabled, int flags) {
        settings.put("featureFlag" + flags, enabled);
    }

    @Implementation
    protected void b(String username, String password) {
        settings.put("auth", new String[] {username, password});
    }

    @Implementation
    protected void b(List contextInformation) {
        settings.put("contextInformation", new ArrayList(contextInformation));
    }

    @Implementation
    protected void a(boolean remove, int width, int height, int orientation, int verticalDpi, int screenSize,
            int pixelDensity) {
        settings.put("displayConfiguration",
                remove ? null : new int[] {width, height, orientation, verticalDpi, screenSize, pixelDensity});
    }

    @Implementation
    protected void a(boolean clear, String resizableFlag, String eventId, String device, String action, int parameter,
            int subParameter, int unused1, int unused2, int flags) {
        settings.put("eventConfiguration", clear ? null : new Object[] {resizableFlag, eventId, device, action,
                parameter, subParameter, unused1, unused2, flags});
    }

    @Implementation
    protected void b(int x, int y, int buttons) {
        settings.put("pointer", new int[] {x, y, buttons});
    }

    @Implementation
    protected void d(int x, int y, int w, int h) {
        lastDirtyRect = new Rect(x, y, x + w, y + h);
    }

    @Implementation
    protected void e(int width, int height, int xDpi, int yDpi) {
        settings.put("displayMode", new int[] {width, height, xDpi, yDpi});
    }

    @Implementation
    protected void e(byte[] key) {
        settings.put("sessionKey", key);
    }

    @Implementation
    protected void j(boolean accept) {
        settings.put("acceptRemoteKey", accept);
    }

    @Implementation
    protected void k(boolean accept) {
        settings.put("acceptAuth", accept);
    }

    @Implementation
    protected void l(int mode) {
        settings.put("flipMode", mode);
    }

    @Implementation
    protected void l(boolean frozen) {
        settings.put("frozen", frozen);
    }

    @Implementation
    protected void q(int rotation) {
        settings.put("rotation", rotation);
    }

    /** Device status reply (its features) for the client. */
    @Implementation
    protected void n(int features) {
        settings.put("deviceStatus", features);
    }

    /** A framebuffer blocking notification answered: its unique id. */
    @Implementation
    protected void o(int uniqueId) {
        handledBlockings.add(uniqueId);
    }

    /** What the app has set, by the names above, for a test to read. */
    public Object getSetting(String name) {
        return settings.get(name);
    }

    public List<Integer> getHandledBlockings() {
        return handledBlockings;
    }

    private void startSession() {
        output.reset();
        pending = new byte[0];
        pendingOffset = 0;
        byte[] version = String.format("RFB %03d.%03d\n", RFB_MAJOR, RFB_MINOR).getBytes(StandardCharsets.US_ASCII);
        output.write(version, 0, version.length);
    }
}
