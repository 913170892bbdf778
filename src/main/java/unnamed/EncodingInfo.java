/*
 * Mutable holder pairing a ChannelEventHandler with an int array and a count.
 */
package unnamed;

class EncodingInfo
{
    public ChannelEventHandler handler;
    public int values[];
    public int count;
}
