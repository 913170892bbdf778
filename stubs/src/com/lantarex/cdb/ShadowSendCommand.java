// Stand-in for the natives of com.lantarex.cdb.SendCommand (libvnccdbsdk / libvnccdbjni), the
// client side of one remote CDB service. Each command object keeps its service id's state:
// started, the last request code and the last data written. start() reports the service started
// through SendCommandSink.send. The remote service's answer to a request (1 alive, 2 denied) is
// raised through answer(), as the native side raises it (ChannelWriter.writeCode).
package com.lantarex.cdb;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

import unnamed.RectUpdateListener;

@DoNotInstrument
@Implements(SendCommand.class)
public class ShadowSendCommand {

    @RealObject
    private SendCommand realCommand;

    private boolean started;
    private int lastCode = -1;
    private int[] lastRect;
    private byte[] lastData;

    /** The last request code sent to the service, or -1 while none was sent. */
    public int getLastRequest() {
        return lastCode;
    }

    public void answer(int status) {
        SendCommandSink sink = ReflectionHelpers.getField(realCommand, "sink");
        RectUpdateListener listener = ReflectionHelpers.getField(sink, "sink");
        listener.onStatus(realCommand, status);
    }

    @Implementation
    protected void c(int id) {
        started = true;
        SendCommandSink sink = ReflectionHelpers.getField(realCommand, "sink");
        sink.send(realCommand);
    }

    @Implementation
    protected void d(int id) {
        started = false;
    }

    @Implementation
    protected void b(int id, int code) {
        lastCode = code;
    }

    @Implementation
    protected void a(int id, int first, int second, int third, byte[] data, int offset, int length) {
        lastRect = new int[] {first, second, third};
        lastData = new byte[length];
        System.arraycopy(data, offset, lastData, 0, length);
    }
}
