/*
 * Abstract limiter whose only operation is setting an integer limit.
 */
package unnamed;

public abstract class FlowController {
    public abstract void setLimit(int limit);
}
