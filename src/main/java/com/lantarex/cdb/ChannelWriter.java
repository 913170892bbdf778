/*
 * Relays status codes and data for a StreamChannel to a ClientListener without changing them;
 * SendCommandSink builds on it.
 */
package com.lantarex.cdb;

import unnamed.ClientListener;

public class ChannelWriter {
    private ClientListener writer;

    public ChannelWriter(ClientListener w) {
        writer = w;
    }

    public void writeCode(StreamChannel channel, int code) {
        writer.onStatus(channel, code);
    }

    public void writeData(StreamChannel channel, byte[] data) {
        writer.onData(channel, data);
    }
}
