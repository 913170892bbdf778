package com.lantarex.drabefen;

import java.util.List;

import unnamed.ModificationTrackingVector;
import unnamed.ServiceEntry;

/**
 * Value object containing a list of {@link IconInfo} objects.
 *
 */
public class IconList {

    /**
     * Constructs an empty list for storing {@link IconInfo} objects.
     */
    public IconList() {
        this.items = new ModificationTrackingVector();
    }

    /**
     * Returns an instance of {@code IconList}.
     *
     * @param items List of icons
     */
    public IconList(final List items) {
        this.items = items;
    }

    /**
     * Returns the number of {@link IconInfo} objects in the list
     * 
     * @return the number of {@link IconInfo} objects in the list
     */
    public int size() {
        return items.size();
    }

    /**
     * Returns the underlying instance of {@code List<ServiceEntry>}.
     *
     * @return the underlying instance of {@code List<ServiceEntry>}.
     */
    public List getItems() {
        return items;
    }

    /**
     * Adds {@code item} to the list
     *
     * @param item {@link IconInfo} object
     *
     * @return {@code true} on success
     */
    public boolean add(final IconInfo item) {
        items.add(item.getInfo());
        return true;
    }

    /**
     * Returns the item at {@code index} position of the list
     *
     * @param index the index of the item to be returned
     * @return the item at {@code index} position of the list
     */
    public IconInfo get(final int index) {
        final ServiceEntry item = (ServiceEntry) items.get(index);
        return (item == null) ? null : new IconInfo(item);
    }

    // the list of {@code ServiceEntry} objects
    private final List items;
}
