/*
 * Receives a timeout notice and per-application added, removed and updated events.
 */
package unnamed;

public interface Callback {

    public void onTimeout(long time);
    
    public void onAdded(AppProfile appProfile);
    public void onRemoved(AppProfile appProfile);
    public void onUpdated(AppProfile appProfile);
}
