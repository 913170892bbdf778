package unnamed;

import java.util.List;

/**
 * Plain field record of a profile: its name, label, state flags and child items.
 */
public class SecurityInfo {
    public String name;
    public String label;
    public boolean enabled;
    public boolean visible;
    public boolean locked;
    public List childItems;

    public SecurityInfo(String name, String label, boolean enabled, boolean visible, boolean locked, List childItems) {
        this.name = name;
        this.label = label;
        this.enabled = enabled;
        this.visible = visible;
        this.locked = locked;
        this.childItems = childItems;
    }
}
