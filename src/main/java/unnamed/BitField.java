package unnamed;

/** The set {0, 1, 2, ... 8*length-1}. */
public final class BitField {
    /**
     * Byte count, capped at Short.MAX_VALUE, so capacity is length*8 bits.
     */
    public final short length;
    public final byte[] bits;

    /** A bitfield whose capacity is 0 to 23 only. */
    public BitField() {
        this(3);
    }

    /** A bitfield whose capacity is determined by the allocated byte array. */
    public BitField(int length) {
        if (length <= 0 || length > Short.MAX_VALUE)
            throw new IllegalArgumentException();
        this.length = (short) length;
        bits = new byte[length];
    }

    /** A bitfield held in a pre-allocated byte array. */
    public BitField(short length, byte[] bits) {
        // Not validated; bits must hold at least length bytes or isSet and toBytes fail.
        this.length = length;
        this.bits = bits;
    }

    public boolean isSet(int index) {
        // Bit i is in byte i/8 at low-order position i%8; for example, bit 10 is byte 1, mask
        // 0x04.
        return (bits[index >>> 3] & (1 << (index & 7))) != 0;
    }

    public byte[] toBytes() {
        // Two-byte big-endian length prefix, then the raw bytes.
        byte[] bytes = new byte[length + 2];
        bytes[0] = (byte) (length >>> 8);
        bytes[1] = (byte) length;
        System.arraycopy(bits, 0, bytes, 2, length);
        return bytes;
    }
}
