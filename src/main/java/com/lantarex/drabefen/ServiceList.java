package com.lantarex.drabefen;

import java.util.List;
import java.util.Vector;

import unnamed.AllowEntry;

/**
 * Value object containing a list of {@link ServiceDescriptor} objects.
 */
public class ServiceList {

    /**
     * Constructs an empty list for storing {@link ServiceDescriptor} objects.
     */
    public ServiceList() {
        // A plain Vector, which does not track modification the way the IconList and IntList
        // defaults do.
        this.items = new Vector();
    }

    /**
     * Returns an instance of {@code ServiceList} that wraps an existing
     * list of {@link ServiceDescriptor} objects.
     *
     * @param items List of services
     */
    public ServiceList(final List items) {
        // Wraps the given list without copying it; its elements are expected to be AllowEntry.
        this.items = items;
    }

    /**
     * Returns the number of {@link ServiceDescriptor} objects in the list.
     * 
     * @return the number of {@link ServiceDescriptor} objects in the list
     */
    public int size() {
        return items.size();
    }

    /**
     * Returns the underlying instance of {@code List<AllowEntry>}.
     *
     * @return the underlying instance of {@code List<AllowEntry>}.
     */
    public List getItems() {
        return items;
    }

    /**
     * Adds {@code item} to the list
     *
     * @param item {@link ServiceDescriptor} object to be appended to the list
     *
     * @return {@code true} on success
     */
    public boolean add(final ServiceDescriptor item) {
        // Only the underlying AllowEntry is stored, so get returns a new wrapper rather than this
        // instance.
        items.add(item.getDescriptor());
        return true;
    }

    /**
     * Returns the item at {@code index} position of the list
     *
     * @param index the index of the item to be returned
     * @return the item at {@code index} position of the list
     */
    public ServiceDescriptor get(final int index) {
        // A null element yields null rather than an empty wrapper.
        final AllowEntry item = (AllowEntry) items.get(index);
        return (item == null) ? null : new ServiceDescriptor(item);
    }

    // the list of {@code AllowEntry} objects
    private final List items;
}
