/*
 * An EventSink tied to a session, a request and a ReceiveCommandSink. The constructor only passes
 * its arguments to the superclass. The remaining methods are private natives that each take an int
 * id first.
 */
package com.lantarex.cdb;

import unnamed.EventSink;

public class ReceiveCommand extends EventSink {
    ReceiveCommand(CdbSession session, ConnectionSpec info, ReceiveCommandSink sink) {
        super(session, info, sink);
    }

    // Native entry points.
    private native void a(int id, int first, int second);

    private native void a(int id, int first, int second, int third, byte[] data, int offset,
                          int length);

    private native void a(int id, int first, int second, byte[] data, int offset, int length);

    private native void b(int id, int first, int second);
}
