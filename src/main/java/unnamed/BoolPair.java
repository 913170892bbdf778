/*
 * Immutable holder for two boolean values, set once in the constructor.
 */
package unnamed;

class BoolPair
{
    public final boolean first;
    public final boolean second;

    public BoolPair(boolean flag, boolean flag1)
    {
        first = flag;
        second = flag1;
    }
}
