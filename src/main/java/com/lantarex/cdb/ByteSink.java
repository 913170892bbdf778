/*
 * Wraps a ValueWriter for use by native code. Construction loads the native libraries, then passes
 * a DataWriter around the writer to a native call. The write methods and close forward their
 * arguments to native methods of the same object.
 */
package com.lantarex.cdb;

import unnamed.ValueWriter;

public class ByteSink {
    private long handle;

    public ByteSink(ValueWriter sink) {
        // The libraries must load before the first native call below, because calling a native
        // method whose library is not loaded throws UnsatisfiedLinkError.
        CdbSdk.ensureLoaded();
        a(new DataWriter(sink));
    }

    @Override
    protected void finalize() {
        close();
    }

    public void close() {
        b();
    }

    public void writeBytes(byte[] buffer, int offset, int length) {
        c(buffer, offset, length);
    }

    public void writeChunk(byte[] data, int size, int flag) {
        d(data, size, flag);
    }

    private native void a(DataWriter sink);

    private native void c(byte[] buffer, int offset, int length);

    private native void d(byte[] data, int size, int flag);

    private native void b();
}
