package unnamed;

import java.io.IOException;
import java.math.BigInteger;

/**
 * This class contains the code to verify a license.
 */ 
public class LicenseVerifier extends License {

    /**
     * The cipher
     */
    private RsaPublicCipher cipher;
    
    /**
     * Verify a block of encrypted data
     * @param encrypted the buffer containing the encrypted data
     * @param decrypted the output buffer to receive the decrypted data
     * @return the offset of the payload in the decrypted data
     * @throws IOException if the block is invalid
     */
    @Override
    protected int verify(byte[] encrypted, byte[] decrypted) throws IOException {
        // The cipher is built on first use from the license's public key and then reused for every
        // later block.
        if (cipher == null) {
            KeyInfo keyInfo;
            try {
                keyInfo = getPublicKey();
            } catch (ResourceException e) {
                throw new IOException("Invalid license key: " + e);
            }
            /* Create cipher */
            BigInteger modulus = new BigInteger(1, keyInfo.getModulus());
            BigInteger exponent = new BigInteger(1, keyInfo.getExponent());
            cipher = new RsaPublicCipher(modulus, exponent);
        }
        /* Decrypt the data */
        byte newBytes[] = cipher.transform(encrypted);
        System.arraycopy(newBytes, 0, decrypted, 0, newBytes.length);
        // The expected layout is 0x00, then a type byte of 0 or 1, then padding bytes (0x00 or
        // 0xFF), then a zero separator, then the payload.
        if (decrypted[0] != 0) {
            throw new IOException();
        }
        int padChar;
        switch (decrypted[1]) {
        case 0:
            padChar = 0x00;
            break;
        case 1:
            padChar = -1; // 0xff as a byte
            break;
        default:
            throw new IOException();
        }
        int i = 2;
        // The zero byte that ends the padding is skipped, so i ends up at the first payload byte.
        for (; i < decrypted.length; ++i) {
            byte c = decrypted[i];
            if (c == 0) {
                ++i;
                break;
            }
            if (c != padChar) {
                throw new IOException();
            }        
        }
        // Having no separator, or a separator in the last byte, leaves no payload.
        if (i == decrypted.length) {
            throw new IOException();
        }
        // The separator must not come before index 10, so the header and padding take at least 11
        // bytes.
        if (i < 11) {
            throw new IOException();
        }
        return i;
    }

}
