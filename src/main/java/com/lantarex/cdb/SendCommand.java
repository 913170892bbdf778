/*
 * A RectUpdater whose public methods forward to native calls. Each of those calls receives the
 * inherited serviceId as its first argument, followed by the method's own arguments.
 */
package com.lantarex.cdb;

import unnamed.RectUpdater;

public class SendCommand extends RectUpdater {
    SendCommand(CdbSession session, ConnectionSpec info, SendCommandSink sink) {
        super(session, info, sink);
    }

    @Override
    public void onUpdate(int code) {
        b(serviceId, code);
    }

    @Override
    public void start() {
        c(serviceId);
    }

    @Override
    public void stop() {
        d(serviceId);
    }

    /**
     * Forwards the index, flags, width, array, size and limit unchanged to the seven-argument
     * native overload, with serviceId placed first.
     */
    @Override
    public void writeRectRange(int index, int flags, int width, byte[] data, int size, int limit) {
        a(serviceId, index, flags, width, data, size, limit);
    }

    // Native entry points.
    private native void a(int id, int code);

    private native void a(int id, int first, int second);

    private native void a(int id, int first, int second, int third);

    private native void a(int id, int first, int second, int third, byte[] data, int offset,
                          int length);

    private native void a(int id, int code, byte[] data, int offset, int length);

    private native void b(int id, int code);

    private native void c(int id);

    private native void d(int id);
}
