/*
 * Immutable pair of enabled and persistent booleans set at construction.
 */
package unnamed;

public class Flags
{
    public final boolean enabled;
    public final boolean persistent;

    public Flags(boolean e, boolean p) {
        enabled = e;
        persistent = p;
    }
}
