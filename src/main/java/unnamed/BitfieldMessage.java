/*
 * Holds a bit field, a piece length and a hash whose sizes are tied to the number of set bits, and
 * serializes all three into one payload. The constructor enforces that tie; toBytes concatenates
 * the parts.
 */
package unnamed;

public abstract class BitfieldMessage {
    public final BitField bitfield;
    public final int pieceLength;
    public final byte[] hash;

    protected BitfieldMessage(BitField bitfield, int pieceLength, byte[] hash) {
        if (bitfield == null || hash == null)
            throw new IllegalArgumentException();
        // Counts the set bits over all 8*length positions. For example, a 3-byte field with 2 bits
        // set requires a pieceLength of 40 and a 40-byte hash. A null argument or any mismatch
        // throws IllegalArgumentException.
        int trueBits = 0;
        for (int i = 0; i < bitfield.length * 8; ++i) {
            if (bitfield.isSet(i)) {
                ++trueBits;
            }
        }
        if (pieceLength != trueBits * 20)
            throw new IllegalArgumentException();
        if (hash.length != trueBits * 20)
            throw new IllegalArgumentException();
        this.bitfield = bitfield;
        this.pieceLength = pieceLength;
        this.hash = hash;
    }

    public byte[] toBytes() {
        byte[] bitfieldBytes = bitfield.toBytes();
        // The layout is the bit field with its 2-byte length prefix, then pieceLength as 4 bytes
        // high byte first, then the hash. For example, a 3-byte field and a 40-byte hash give 5 +
        // 4 + 40 = 49 bytes.
        byte[] payload = new byte[bitfieldBytes.length + 4 + hash.length];
        System.arraycopy(bitfieldBytes, 0, payload, 0, bitfieldBytes.length);
        int j = bitfieldBytes.length;
        payload[j++] = (byte) (pieceLength >>> 24);
        payload[j++] = (byte) (pieceLength >>> 16);
        payload[j++] = (byte) (pieceLength >>> 8);
        payload[j++] = (byte) pieceLength;
        System.arraycopy(hash, 0, payload, j, hash.length);
        return payload;
    }
}
