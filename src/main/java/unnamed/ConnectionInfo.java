/*
 * Mutable record of a UUID, a list of allow entries and a label. The constructor stores the given
 * list itself, not a copy.
 */
package unnamed;

import java.util.List;
import java.util.UUID;

public class ConnectionInfo {
    public UUID uuid;
    public List<AllowEntry> list;
    public String label;
    public ConnectionInfo() {
    }
    public ConnectionInfo(UUID id, List l, String name) {
        uuid = id;
        list = l;
        label = name;
    }
}
