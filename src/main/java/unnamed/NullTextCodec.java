package unnamed;

/**
 * A TextCodec that performs no conversion.
 */
class NullTextCodec implements TextCodec
{
    /**
     * Both methods always return null; this codec performs no conversion.
     */
    @Override
    public String encode(byte[] incomingBytes)
    {
        return null;
    }

    @Override
    public byte[] decode(String incomingString)
    {
        return null;
    }
}
