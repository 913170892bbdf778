/*
 * Registry contract for adding and removing ResultCallback listeners.
 */
package unnamed;

public abstract class ListenerBase {
    public abstract void addListener(ResultCallback callback);

    public abstract void removeListener(ResultCallback callback);
}
