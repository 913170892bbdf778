/*
 * A native-backed server that also acts as the SecureStore returned to callers. Construction
 * checks that a callback and a crypto provider are given, wraps them in CallbackBridge and
 * RequestHandlerAdapter, and passes both to native setup. open, close, store, load and remove go
 * to native methods, and the public session methods forward a session id together with a value.
 * close is synchronized and is also reached from finalize.
 */
package com.lantarex.dapserver;

import java.util.logging.Level;
import java.util.logging.Logger;

import unnamed.BitField;
import unnamed.ConnectionCallback;
import unnamed.CryptoProvider;
import unnamed.SecureStore;
import unnamed.ErrorCodeException;

public class DapServer implements SecureStore {
    private static final Logger log = Logger.getLogger("com.lantarex.dapserversdk");
    private long handle;

    DapServer(int flags, int arg, ConnectionCallback callback, CryptoProvider crypto) throws ErrorCodeException {
        // A null callback or crypto provider throws ErrorCodeException with code 1 before any
        // native call, so native setup never runs for that server.
        if (callback == null || crypto == null) {
            throw new ErrorCodeException(1);
        } else {
            a(flags, arg, new CallbackBridge(callback, this),
                    new RequestHandlerAdapter(crypto));
        }
    }

    /**
     * Casts to BitField and returns its bits; anything else throws ClassCastException.
     */
    protected static byte[] unboxBytes(Object value) {
        return ((BitField) value).bits;
    }

    /**
     * Builds a new BitField around the given int on every call.
     */
    protected static Object boxHandle(int value) {
        return new BitField(value);
    }

    @Override
    public void open() {
        a();
    }

    /**
     * Synchronized on this server, so a close from finalize and a close from another thread never
     * run the native call at the same time.
     */
    @Override
    public synchronized void close() {
        c();
    }

    @Override
    public void finalize() {
        try {
            // This block never runs; it only lets the catch of the checked ErrorCodeException compile.
            if (false) {
                throw (ErrorCodeException) null;
            }
            close();
        } catch (ErrorCodeException ex) {
            // The exception is logged rather than rethrown, so finalization never passes it on.
            log.log(Level.SEVERE, "Failed to finalize", ex);
        }
    }

    @Override
    public void store(String first, String second, String third) {
        a(first, second, third);
    }

    @Override
    public byte[] load(String name) {
        // Always returns a new 16-byte array, which the native call fills using the given name.
        byte[] buffer = new byte[16];
        a(name, buffer);
        return buffer;
    }

    @Override
    public void remove(String name) {
        a(name);
    }

    // Native functions.
    private native void a(int flags, int arg, CallbackBridge callback,
                          RequestHandlerAdapter handler);

    private native void a();

    private native void b();

    private native void a(String first, String second, String third);

    private native void a(String name, byte[] buffer);

    private native void a(String name);

    private native void c();

    /**
     * This method and the public session methods below each pass the session id and their value
     * unchanged to a native overload named b, chosen by parameter types.
     */
    public void closeSession(long sessionId) {
        b(sessionId);
    }

    private native void b(long sessionId);

    public void setStringOption(long sessionId, String value) {
        b(sessionId, value);
    }

    private native void b(long sessionId, String value);

    public void setNamedInt(long sessionId, String name, int value) {
        b(sessionId, name, value);
    }

    private native void b(long sessionId, String name, int value);

    public void setFlag(long sessionId, boolean value) {
        b(sessionId, value);
    }

    private native void b(long sessionId, boolean value);

    public void setList(long sessionId, String[] values) {
        b(sessionId, values);
    }

    private native void b(long sessionId, String[] values);
}
