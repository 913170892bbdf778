/*
 * Cryptographic operations that report failure as CryptoException: decryption with a BitField key,
 * random bytes and encryption.
 */
package unnamed;

import android.util.Pair;

public interface CryptoProvider {
    public Pair decrypt(byte[] ciphertext, BitField priv_key) throws CryptoException;

    public byte[] randomBytes(int count) throws CryptoException;

    public byte[] encrypt(int flags, byte[] certId) throws CryptoException;
}
