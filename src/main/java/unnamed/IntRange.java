/*
 * Half-open integer range with start included and end excluded: for start 3 and end 7, length is
 * 4, contains accepts 3 to 6, and offsetOf(5) is 2.
 */
package unnamed;

class IntRange
{
    int start;
    int end;

    IntRange(int i, int j)
    {
        start = i;
        end = j;
    }

    int length()
    {
        return end - start;
    }

    boolean contains(int i)
    {
        boolean flag;
        if (i >= start && i < end)
            flag = true;
        else
            flag = false;
        return flag;
    }

    int offsetOf(int i)
    {
        return i - start;
    }
}
