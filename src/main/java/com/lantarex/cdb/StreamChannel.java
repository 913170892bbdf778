/*
 * A ClientRequest built from a request's RequestInfo that holds its session and writer. close and
 * acknowledge each pass the inherited serviceId to a one-argument native method. The other natives
 * take an id followed by either a code or a byte range.
 */
package com.lantarex.cdb;

import unnamed.ClientRequest;

public class StreamChannel extends ClientRequest {
    private final CdbSession session;
    private final ChannelWriter sink;

    public StreamChannel(CdbSession session, ConnectionSpec info, ChannelWriter sink) {
        super(info.getSpec());
        this.session = session;
        this.sink = sink;
    }

    public void close() {
        a(serviceId);
    }

    public void acknowledge() {
        b(serviceId);
    }

    // Native entry points.
    private native void a(int id, int code);

    private native void a(int id, byte[] data, int offset, int length);

    private native void a(int id);

    private native void b(int id);
}
