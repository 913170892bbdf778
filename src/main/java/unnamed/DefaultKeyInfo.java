package unnamed;

/**
 * The built-in licence public key (licence version 1). The key data is not in this tree.
 */
class DefaultKeyInfo implements KeyInfo {
    private static final byte[] modulus = {};
    private static final byte[] exponent = {};

    @Override
    public int getKeySize() {
        return modulus.length * 8;
    }

    @Override
    public byte[] getModulus() {
        return modulus;
    }

    @Override
    public byte[] getExponent() {
        return exponent;
    }
}
