/*
 * Named, described group of items. createItem makes an empty Item, appends it and returns it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ItemGroup {

    public ItemGroup() {
    }
    
    public Item createItem() {
        Item item = new Item();
        addItem(item);
        return item;
    }
    
    public void addItem(Item item) {
        // Rebuilds the list if a caller has set items to null.
        if (items == null) {
            items = new ArrayList();
        }
        items.add(item);
    }

    public String description;
    public String name;
    public List items = new ArrayList();
    
}
