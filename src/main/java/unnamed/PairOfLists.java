/*
 * Immutable holder for two lists, assigned once in the constructor.
 */
package unnamed;

import java.util.List;

class PairOfLists
{
    public final List first;
    public final List second;

    public PairOfLists(List list, List list1)
    {
        first = list;
        second = list1;
    }
}
