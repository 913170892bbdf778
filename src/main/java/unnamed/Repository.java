/*
 * Storage keyed by name for either a list of entries or a Bundle. The put methods report success
 * as a boolean.
 */
package unnamed;

import android.os.Bundle;

import java.util.List;

public interface Repository {

    public String[] getNames();
    public List getEntries(String name);
    public boolean putEntries(String name, List entries);
    public Bundle getBundle(String name);
    public boolean putBundle(String name, Bundle bundle);
    public boolean hasEntry(String name);
}
