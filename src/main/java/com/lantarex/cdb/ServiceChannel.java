/*
 * A ServerRequest built from a request's RequestInfo that also holds its session and its sender.
 * setServiceId writes the inherited serviceId field, and the private natives each take an int id
 * first.
 */
package com.lantarex.cdb;

import unnamed.ServerRequest;

public class ServiceChannel extends ServerRequest {
    private final CdbSession session;
    private final ChannelSender sink;

    public ServiceChannel(CdbSession session, ConnectionSpec info, ChannelSender sink) {
        super(info.getSpec());
        this.session = session;
        this.sink = sink;
    }

    protected void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    // Native entry points.
    private native void a(int id, int code);

    private native void a(int id, byte[] data, int offset, int length);
}
