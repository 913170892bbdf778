/*
 * Keeps an in-memory repository in two separate HashMaps keyed by string, one for lists and one
 * for Bundles. Both put methods overwrite earlier values and return true, and getters return null
 * for unknown keys. getNames lists only the keys of the list map, and hasEntry removes the key
 * from both maps and returns true.
 */
package unnamed;

import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BundleStore implements Repository {
    Map listsByKey = new HashMap();
    Map bundlesByKey = new HashMap();

    @Override
    public List getEntries(String key) {
        return (List) this.listsByKey.get(key);
    }

    @Override
    public boolean putBundle(String key, Bundle theBundle) {
        this.bundlesByKey.put(key, theBundle);
        return true;
    }

    @Override
    public boolean putEntries(String key, List list) {
        this.listsByKey.put(key, list);
        return true;
    }

    @Override
    public String[] getNames() {
        // Only keys stored through putEntries appear here; bundle-only keys are left out.
        return (String[]) this.listsByKey.keySet().toArray(
                new String[this.listsByKey.size()]);
    }

    @Override
    public Bundle getBundle(String key) {
        return (Bundle) this.bundlesByKey.get(key);
    }

    @Override
    public boolean hasEntry(String recordID) {
        // This changes both maps, so calling it deletes the entry's list and bundle.
        this.listsByKey.remove(recordID);
        this.bundlesByKey.remove(recordID);
        return true;
    }
}
