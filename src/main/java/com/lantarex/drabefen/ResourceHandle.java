package com.lantarex.drabefen;

import unnamed.IconHandle;
import unnamed.ProtocolException;
import unnamed.ServerConnection;

/**
 * Handle to a native resource. If the handle has not been released when it
 * is garbage collected, the resource is sent back to the server.
 */
public class ResourceHandle implements IconHandle {

    /**
     * Returns an instance of {@code ResourceHandle}.
     *
     * @param fd native handle
     * @param server the object used to release the handle
     */
    public ResourceHandle(final long fd, final ServerConnection server) {
        this.fd = fd;
        this.server = server;
    }

    /**
     * Returns the native handle
     *
     * @return the native handle
     */
    public long getHandle() {
        return fd;
    }

    /**
     * Clears the native handle.
     */
    public void release() {
        this.fd = 0;
    }

    @Override
    public void finalize() {
        // A released handle means no release is owed, so finalize returns at once.
        if (0 == this.fd) {
            return;
        }

        try {
            // Any failure is ignored, and the handle is still cleared below.
            server.sendResponse(this);
        } catch (ProtocolException e) {
            // Cannot do much
        }
        this.release();
    }

    // the native handle
    private long fd;

    private final ServerConnection server;
}
