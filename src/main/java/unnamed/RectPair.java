/*
 * Immutable holder for two Rect references, assigned once in the constructor.
 */
package unnamed;

import android.graphics.Rect;

class RectPair
{
    public final Rect first;
    public final Rect second;

    public RectPair(Rect rect, Rect rect1)
    {
        first = rect;
        second = rect1;
    }
}
