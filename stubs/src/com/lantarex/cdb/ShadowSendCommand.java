// Stand-in for the natives of com.lantarex.cdb.SendCommand (libvnccdbsdk / libvnccdbjni), the
// client side of one remote CDB service. Each command object keeps its service id's state:
// started, the last request code and the last data written. start() reports the service started
// through SendCommandSink.send.
package com.lantarex.cdb;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

@DoNotInstrument
@Implements(SendCommand.class)
public class ShadowSendCommand {

    @RealObject
    private SendCommand realCommand;

    private boolean started;
    private int lastCode;
    private int[] lastRect;
    private byte[] lastData;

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
