/*
 * Presents a list of ResourceHandle items to native callers as raw long handles, looked up by
 * index.
 */
package com.lantarex.drabefen;

import java.util.List;

import unnamed.IconHandle;

/**
 * List of native handles
 */
public class HandleList {

    public HandleList(final List items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public long getHandle(int index) {
        final IconHandle item = (IconHandle) items.get(index);
        // A null entry yields 0; a non-null item that is not a ResourceHandle makes the cast throw
        // ClassCastException.
        return (item == null) ? 0 : ((ResourceHandle) item).getHandle();
    }

    private final List items;
}
