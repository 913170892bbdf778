/*
 * Builds a fixed-layout message: a 4-byte header, a 4-byte magic value, the SHA-1 digest of a
 * serialized BitfieldMessage, and a 20-byte nonce. The constructor computes the digest and copies
 * the nonce; toBytes concatenates the parts.
 */
package unnamed;

import java.security.MessageDigest;

public class HandshakeMessage {
    public final HandshakeHeader header;
    public final byte[] digest = new byte[20];
    public final byte[] nonce = new byte[20];

    public static final byte[] magic = {0x51, 0x55, 0x4f, 0x54}; // "QUOT"

    /**
     * Construct a handshake from {@code bitfieldMessage} and nonce.
     */
    public HandshakeMessage(BitfieldMessage bitfieldMessage, byte[] nonce) {
        // The nonce must be exactly 20 bytes; any other length, or a null message, throws
        // IllegalArgumentException.
        if (bitfieldMessage == null ||
                nonce == null || nonce.length != 20)
            throw new IllegalArgumentException();
        byte type = 1;
        byte version = 1;
        header = new HandshakeHeader(type, version, (byte)0, (byte)0);
        // SHA-1 produces exactly 20 bytes, which fill digest. If hashing fails, the exception is
        // swallowed and digest is left as allocated.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(bitfieldMessage.toBytes());
            md.digest(this.digest, 0, this.digest.length);
        } catch (Exception e) {
            // ignored.
        }
        // The caller's array is copied, so changing it later does not alter this message.
        System.arraycopy(nonce, 0, this.nonce, 0, this.nonce.length);
    }

    /** Dump to byte array. */
    public byte[] toBytes() {
        // The message is 4 + 4 + 20 + 20 = 48 bytes: type, version, flags and reserved, then the
        // magic, the digest and the nonce.
        byte[] msg = new byte[4 + magic.length + digest.length + nonce.length];
        int j = 0;
        msg[j++] = header.type;
        msg[j++] = header.version;
        msg[j++] = header.flags;
        msg[j++] = header.reserved;
        System.arraycopy(magic, 0, msg, j, magic.length);
        j += magic.length;
        System.arraycopy(digest, 0, msg, j, digest.length);
        j += digest.length;
        System.arraycopy(nonce, 0, msg, j, nonce.length);
        return msg;
    }
}
