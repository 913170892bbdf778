package com.lantarex.drabefen;

import java.util.List;

import unnamed.ModificationTrackingVector;

/**
 * Value object containing a list of {@code int} values.
 *
 * It is used to wrap a list of int values.
 */
public class IntList {

    /**
     * Constructs an empty list for storing int values
     */
    public IntList() {
        // The default backing list tracks modification, which the device relies on when it reports
        // itself busy.
        this.items = new ModificationTrackingVector();
    }

    /**
     * Wraps an existing list of integer values.
     *
     * @param items a list of integer values
     */
    public IntList(final List items) {
        // Wraps the given list without copying it, so changes are visible through both references.
        this.items = items;
    }

    /**
     * Returns the underlying instance of {@code List<Integer>}
     *
     * @return the underlying instance of {@code List<Integer>}
     */
    public List getItems() {
        return items;
    }

    /**
     * Returns the number of {@code int} values in the list
     * 
     * @return the number of {@code int} values in the list
     */
    public int size() {
        return items.size();
    }

    /**
     * Adds {@code item} to the list
     *
     * @param item the new item to be appended to the end of the list
     *
     * @return {@code true} on success
     */
    public boolean add(final int item) {
        // The int is autoboxed to Integer, which get later unboxes.
        items.add(item);
        return true;
    }

    /**
     * Returns the item at the {@code index} position of the list
     *
     * @param index the index of the item to be returned
     *
     * @return the item at {@code index} position of the list
     */
    public int get(final int index) {
        // Throws ClassCastException if the wrapped list holds anything other than Integer, and
        // NullPointerException on a null element.
        return ((Integer) items.get(index)).intValue();
    }

    // the list of int values
    private final List items;
}
