/*
 * Relays server-channel events to a ServerListener. The request event reaches the listener only
 * when it implements ExtendedServerListener; for any other listener that event is dropped.
 */
package com.lantarex.cdb;

import unnamed.ExtendedServerListener;
import unnamed.ServerListener;

public class ChannelSender {
    /**
     * ReceiveCommandSink also sets this field, with the EventSinkListener it receives.
     */
    private ServerListener target;

    public ChannelSender(ServerListener t) {
        target = t;
    }

    public void send(ServiceChannel channel) {
        target.onStart(channel);
    }

    public void sendCode(ServiceChannel channel, int code) {
        if (target instanceof ExtendedServerListener) {
            ((ExtendedServerListener) target).onRequest(channel, code);
        }
    }

    public void sendRange(ServiceChannel channel, int first, int second) {
        target.onSize(channel, first, second);
    }

    public void sendData(ServiceChannel channel, byte[] data) {
        target.onData(channel, data);
    }
}
