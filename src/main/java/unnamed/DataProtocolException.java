/*
 * A ProtocolException2 fixed at code 53 that can also carry a byte array, returned by getData.
 */
package unnamed;

public class DataProtocolException extends ProtocolException2 {
    private byte[] data = null;

    public DataProtocolException() {
        super(53);
    }

    public DataProtocolException(byte[] data) {
        super(53);
        this.data = data;
    }

    public byte[] getData() {
        return this.data;
    }
}
