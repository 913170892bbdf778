/*
 * Relays received-command events to an EventSinkListener. The same listener is also passed to
 * ChannelSender, so it receives both the inherited channel events and the events here. Each method
 * forwards its arguments in order, except receiveWithSize, which unwraps the Size into its Point.
 */
package com.lantarex.cdb;

import unnamed.EventSinkListener;

public class ReceiveCommandSink extends ChannelSender {
    private EventSinkListener sink;

    public ReceiveCommandSink(EventSinkListener listener) {
        super(listener);
        sink = listener;
    }

    public void flush() {
        sink.onStart();
    }

    public void receive(ReceiveCommand command, int x, int y) {
        sink.onPoint(command, x, y);
    }

    public void receiveRect(ReceiveCommand command, int x, int y, int width, int height) {
        sink.onFill(command, x, y, width, height);
    }

    public void receivePayload(ReceiveCommand command, int first, int second, int third,
                               byte[] data) {
        sink.onImage(command, first, second, third, data);
    }

    public void receiveData(ReceiveCommand command, int code, byte[] data) {
        sink.onData(command, code, data);
    }

    public void receiveStatus(ReceiveCommand command, int first, int second) {
        sink.onRemove(command, first, second);
    }

    public void receiveWithSize(ReceiveCommand command, int code, Size size) {
        // A null size throws NullPointerException. The listener gets the same Point object that
        // the Size holds, so any change the listener makes also shows up in the Size.
        sink.onCursor(command, code, size.getCore());
    }
}
