/*
 * Labeled key-value item that can also collect extra values and notes.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class Item {

    public Item() {
    }
    
    public void addValue(String value) {
        // Both lists stay null until their first add, so readers must allow for null.
        if (values == null) {
            values = new ArrayList();
        }
        values.add(value);
    }
    
    public void addNote(String note) {
        if (notes == null) {
            notes = new ArrayList();
        }
        notes.add(note);
    }

    public String label;
    public String key;
    public String value;
    public List values = null;
    public List notes = null;
}
