package unnamed;

import java.math.BigInteger;

public abstract class RsaCipher {

    /**
     * The modulus
     */
    protected BigInteger modulus = null;

    /**
     * The exponent
     */
    protected BigInteger exponent = null;

    /**
     * Apply RSA to a block of data and return the result as a byte array.
     * @param operand the operand
     * @param block the block of data
     * @return the result
     */
    protected byte[] applyRsa(BigInteger operand, byte[] block) {
        /* Interpret the block as an unsigned number */
        BigInteger x = new BigInteger(1, block);
        // toByteArray may add a leading sign byte or drop leading zero bytes. The code below
        // brings the result back to the block length.
        byte[] decryptedBytes = x.modPow(operand, modulus).toByteArray();
        byte newBytes[] = null;
        if (decryptedBytes.length != block.length) {
            /* Pad with zeroes, so that we always get the expected length */
            newBytes = new byte[block.length];
            // A leading zero sign byte is skipped, and the remaining bytes are right-aligned. For
            // example, a 3-byte result in a 4-byte block is written at offset 1.
            int i = decryptedBytes[0] == 0 ? 1 : 0;
            System.arraycopy(decryptedBytes, i, newBytes, newBytes.length - (decryptedBytes.length - i), decryptedBytes.length - i);
        } else {
            newBytes = decryptedBytes;
        }
        return newBytes;
    }
}
