package unnamed;

import java.util.List;

/**
 * Plain field record of one entry of an application's allow list: its key, value and label, and
 * two lists of strings.
 */
public class AllowEntry {
    public String key;
    public String value;
    public String label;
    public List values;
    public List notes;

    public AllowEntry() {
    }

    public AllowEntry(String key, List values, String value, String label, List notes) {
        this.key = key;
        this.values = values;
        this.value = value;
        this.label = label;
        this.notes = notes;
    }
}
