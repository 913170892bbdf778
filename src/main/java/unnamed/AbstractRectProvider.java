/*
 * Contract for an object that reports rectangles to a callback set through setListener.
 */
package unnamed;

public abstract class AbstractRectProvider {
    public abstract void setListener(RectCallback listener);
}
