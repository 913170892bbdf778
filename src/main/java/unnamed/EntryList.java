/*
 * Wraps a raw list of items, which stays null until assigned.
 */
package unnamed;

import java.util.List;

public class EntryList {

    public EntryList() {
    }

    public List items;
}
