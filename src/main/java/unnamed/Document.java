/*
 * Root of a document tree holding settings, a body, one item section and a list of elements. Each
 * create method replaces the previous child and returns the new one.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Document {

    /**
     * Protected, so instances come only from this package or subclasses.
     */
    protected Document() {
    }
    
    public Settings2 createSettings() {
        settings = new Settings2();
        return settings;
    }

    public void addElement(Element element) {
        if (elements == null) {
            elements = new ArrayList();
        }
        elements.add(element);
    }
    
    public boolean hasItemWithKey(String key) {
        // Returns false when there is no section or its item list is null or empty. Items with a
        // null key are skipped rather than compared.
        if (section == null) {
            return false;
        }
        if (section.items == null) {
            return false;
        }
        if (section.items.size() == 0) {
            return false;
        }
        Iterator iter = section.items.iterator();
        while (iter.hasNext()) {
            Item item = (Item)iter.next();
            if (item.key != null) {
                if (item.key.equals(key)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    public Body createBody() {
        body = new Body();
        return body;
    }

    public ItemGroup createSection() {
        section = new ItemGroup();
        return section;
    }
    
    public Element createElement() {
        // The element gets this document as its parent and is also appended to elements.
        Element element = new Element(this);
        addElement(element);
        return element;
    }
    
    public Settings2 settings;
    public Body body;
    public ItemGroup section;
    public String title = "";
    public List elements = new ArrayList();
}
