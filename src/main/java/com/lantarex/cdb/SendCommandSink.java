/*
 * Relays SendCommand events to a RectUpdateListener, which is also handed to ChannelWriter, so the
 * same listener receives stream status and data too. Each method passes its arguments through in
 * order. send, sendCode, sendRange, sendRect, sendData, sendPayload and sendStatus map to onStart,
 * onRowStart, onRect, onFillRect, onImageRect, onRawRect and onRowEnd.
 */
package com.lantarex.cdb;

import unnamed.RectUpdateListener;

public class SendCommandSink extends ChannelWriter {
    private RectUpdateListener sink;

    public SendCommandSink(RectUpdateListener listener) {
        super(listener);
        sink = listener;
    }

    public void send(SendCommand command) {
        sink.onStart(command);
    }

    public void sendCode(SendCommand command, int code) {
        sink.onRowStart(command, code);
    }

    public void sendRange(SendCommand command, int first, int second) {
        sink.onRect(command, first, second);
    }

    public void sendRect(SendCommand command, int x, int y, int width, int height) {
        sink.onFillRect(command, x, y, width, height);
    }

    public void sendData(SendCommand command, int first, int second, byte[] data) {
        sink.onImageRect(command, first, second, data);
    }

    public void sendPayload(SendCommand command, int first, int second, byte[] data) {
        sink.onRawRect(command, first, second, data);
    }

    public void sendStatus(SendCommand command, int code) {
        sink.onRowEnd(command, code);
    }
}
