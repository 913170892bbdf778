package unnamed;

/**
 * Represents the public key information of a license
 */
public interface KeyInfo {
    
    /**
     * Get the size of the key in bits
     * @return the size of the key in bits
     */
    public int getKeySize();

    /**
     * Get the modulus
     * @return the modulus
     */
    public byte[] getModulus();

    /**
     * Get the exponent
     * @return the exponent
     */
    public byte[] getExponent();

}
