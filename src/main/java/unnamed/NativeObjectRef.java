/*
 * Holds a native handle and its owning connection. When finalized with a nonzero handle, it passes
 * itself to the owner's sendChannel, ignores any ProtocolException and zeroes the handle.
 */
package unnamed;

public class NativeObjectRef implements Certificate2 {

    private long handle;
    private final ServerConnection owner;

    public NativeObjectRef(long handle, ServerConnection callback) {
        this.handle = handle;
        this.owner = callback;
    }

    public long getHandle() {
        return handle;
    }

    public void clearHandle() {
        this.handle = 0;
    }

    @Override
    public void finalize() {
        if (handle != 0) {
            try {
                owner.sendChannel(this);
            } catch (ProtocolException e) {
                // Ignored.
            }

            // Zeroing the handle makes any later finalize call do nothing.
            clearHandle();
        }
    }
}
