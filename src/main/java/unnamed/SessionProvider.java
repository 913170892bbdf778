/*
 * Supplies a WindowInfo through its single getSession method.
 */
package unnamed;

public interface SessionProvider {
    WindowInfo getSession();
}
