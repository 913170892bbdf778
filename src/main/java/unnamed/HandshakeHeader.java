package unnamed;

/**
 * The four leading bytes of a HandshakeMessage: struct type, version, flags and a reserved byte.
 */
public class HandshakeHeader {
    public final byte type;
    public final byte version;
    public final byte flags;
    public final byte reserved;

    public HandshakeHeader(byte type, byte version, byte flags, byte reserved) {
        this.type = type;
        this.version = version;
        this.flags = flags;
        this.reserved = reserved;
    }
}
