/*
 * Holds a body's text fields and optional child objects. Each create or add method builds a new
 * child, stores it and returns it for the caller to fill.
 */
package unnamed;

import java.util.ArrayList;

public class Body {

    public Body() {
    }
    
    public Entry addEntry() {
        // The entry list and its backing list are built on the first add, so entries stays null
        // until then.
        if (entries == null) {
            entries = new EntryList();
            entries.items = new ArrayList();
        }
        Entry entry = new Entry();
        entries.items.add(entry);
        return entry;
    }
    
    public Reference createReference() {
        // Each call replaces any earlier reference.
        reference = new Reference();
        return reference;
    }
    
    public Credentials createCredentials() {
        credentials = new Credentials();
        return credentials;
    }
    
    public Info createInfo() {
        info = new Info();
        return info;
    }

    public EntryList entries;
    public String title;
    public String subtitle;
    public String code;
    public String summary;
    public Reference reference;
    public Info info;
    public Credentials credentials;
}
