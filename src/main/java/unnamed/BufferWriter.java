/*
 * Forwards byte ranges to a ByteSink; a null array passes as offset 0, length 0.
 */
package unnamed;

import com.lantarex.cdb.ByteSink;

public class BufferWriter {

    private ByteSink writer;

    public void write(byte[] buffer) {
        write(buffer, 0, buffer != null ? buffer.length : 0);
    }

    public void write(byte[] buffer, int offset, int length) {
        writer.writeBytes(buffer, offset, length);
    }
}
