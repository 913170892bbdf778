/*
 * A tagged value buffer driven by native code. The constructor loads the libraries before its
 * first native call. Each write method passes a tag and a value to a native overload, and
 * getBytes, reset, flush and dispose are further native calls. Finalization calls flush.
 */
package com.lantarex.cdb;

public class NativeBuffer {
    /**
     * Not referenced by any Java method in this class; native code can reach a private field
     * through JNI.
     */
    private long handle;

    public NativeBuffer() {
        CdbSdk.ensureLoaded();
        e();
    }

    @Override
    protected void finalize() {
        flush();
    }

    public void flush() {
        f();
    }

    public void writeTag(int tag) {
        b(tag);
    }

    public void writeByte(int tag, byte value) {
        b(tag, value);
    }

    public void writeDouble(int tag, double value) {
        b(tag, value);
    }

    public void writeInt(int tag, int value) {
        // Routed to native c rather than one of the b overloads that the other scalar writes use.
        c(tag, value);
    }

    public void writeLong(int tag, long value) {
        b(tag, value);
    }

    public void writeString(int tag, String value) {
        b(tag, value);
    }

    public void writeShort(int tag, short value) {
        b(tag, value);
    }

    public void writeBoolean(int tag, boolean value) {
        b(tag, value);
    }

    public void writeByteArray(int tag, byte[] buffer, int size, int limit) {
        // size and limit are passed through in the same order as the native signature, with no
        // Java-side check on them.
        b(tag, buffer, size, limit);
    }

    public void writeField(int tag, int index) {
        // Goes to native d rather than c, so it takes a different path from writeInt despite
        // having the same argument types.
        d(tag, index);
    }

    public byte[] getBytes() {
        return g();
    }

    public void reset() {
        h();
    }

    public void dispose() {
        i();
    }

    // Native entry points.
    private native void e();

    private native void f();

    private native void b(int tag);

    private native void b(int tag, byte value);

    private native void b(int tag, double value);

    private native void a(int tag, float value);

    private native void c(int tag, int value);

    private native void b(int tag, long value);

    private native void b(int tag, String value);

    private native void b(int tag, short value);

    private native void b(int tag, boolean value);

    private native void b(int tag, byte[] buffer, int size, int limit);

    private native void d(int tag, int index);

    private native byte[] g();

    private native void h();

    private native void i();
}
