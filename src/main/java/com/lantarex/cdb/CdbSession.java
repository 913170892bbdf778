/*
 * A session backed by native code. The constructor wraps the config and the listener in
 * ConnectionInfo and CallbackAdapter and passes both to native setup. start and stop go straight
 * to native calls. openSession wraps a request and a listener and hands them to the native
 * overload that returns a SendCommand.
 */
package com.lantarex.cdb;

import java.util.List;
import java.util.Vector;

import unnamed.CdbConfig;
import unnamed.RectUpdateListener;
import unnamed.RectUpdater;
import unnamed.RequestInfo;
import unnamed.SessionListener;
import unnamed.VncSession;

public class CdbSession extends VncSession {
    private long handle;

    /**
     * A Vector, so adds from registerHandle are synchronized; each long is autoboxed to a Long
     * when added.
     */
    private final List pendingHandles = new Vector();

    public CdbSession(CdbConfig info, SessionListener sink) {
        CdbSdk.ensureLoaded();
        a(new ConnectionInfo(info), new CallbackAdapter(sink));
    }

    void registerHandle(long value) {
        pendingHandles.add(value);
    }

    @Override
    public void start() {
        b();
    }

    @Override
    public void stop() {
        c();
    }

    @Override
    public byte[] loadBytes(String count) {
        // The caller always gets a new 16-byte array; the native call fills it using the given
        // string.
        byte[] buffer = new byte[16];
        a(count, buffer);
        return buffer;
    }

    @Override
    public RectUpdater openSession(RequestInfo address, RectUpdateListener listener) {
        // Several native overloads named a could accept this call, and Java picks the one whose
        // parameter type is most specific. SendCommandSink extends ChannelWriter, so the
        // SendCommand variant wins over the StreamChannel one.
        return a(new ConnectionSpec(address),
                new SendCommandSink(listener));
    }

    public native StreamChannel a(ConnectionSpec spec, ChannelWriter sink);

    public native ServiceChannel a(ConnectionSpec spec, ChannelSender sink);

    public native SendCommand a(ConnectionSpec info, SendCommandSink sink);

    public native ReceiveCommand a(ConnectionSpec info,
                                   ReceiveCommandSink sink);

    // Native entry points.
    private native void a(ConnectionInfo session, CallbackAdapter sink);

    private native void a(String key, byte[] buffer);

    private native void b();

    private native void c();

    private native void a();

    private native void b(long value);
}
