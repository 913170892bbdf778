package unnamed;

/**
 * A licence feature identifier: a 4-byte prefix that names the feature and the data bytes that
 * go with it (16 bytes when read from a licence).
 */
public class Uuid {

    private final int prefix;
    private final byte[] data;

    public Uuid(int prefix, byte[] data) {
        this.prefix = prefix;
        this.data = data;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.format("%08x", prefix));
        if (data != null) {
            sb.append(':');
            for (int i = 0; i < data.length; i++) {
                sb.append(String.format("%02x", data[i] & 0xff));
            }
        }
        return sb.toString();
    }

    public int getPrefix() {
        return prefix;
    }

    public byte[] getData() {
        return data;
    }
}
