package unnamed;

import java.math.BigInteger;

public final class RsaPublicCipher extends RsaCipher {

    /**
     * Constructor
     * @param modulus the modulus
     * @param exponent the exponent
     */
    public RsaPublicCipher(BigInteger modulus, BigInteger exponent) {
        this.modulus = modulus;
        this.exponent = exponent;
    }

    /**
     * Apply public key to a block of data and return the result as a byte array.
     * @param block the block of data
     * @return the result
     */
    public byte[] transform(byte[] block) {
        // Uses the public exponent, so the result is the block checked as a signature.
        return applyRsa(exponent, block);
    }

}
