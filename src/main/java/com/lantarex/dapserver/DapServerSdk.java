/*
 * Static entry point to the server layer. Every public method except getLogger and isLoadable
 * first runs NativeLibraryLoader.initialize with a shared loader. Each then either creates a
 * DapServer or makes a native call for the version, the capabilities or an error string. Two
 * helpers read integer codes out of ErrorCodeException and CryptoException objects.
 */
package com.lantarex.dapserver;

import java.util.logging.Logger;

import unnamed.ConnectionCallback;
import unnamed.CryptoException;
import unnamed.CryptoProvider;
import unnamed.NativeLibraryLoader;
import unnamed.SecureStore;
import unnamed.ErrorCodeException;

public class DapServerSdk {
    private static final Logger log = Logger.getLogger("com.lantarex.dapserversdk");

    /**
     * A single loader, built with a null argument, that every initializing call shares.
     */
    private static final NativeLibraryLoader nativeLoader = new NativeLibraryLoader(null);

    public static Logger getLogger() {
        return log;
    }

    public static SecureStore createServer(int flags, int arg, ConnectionCallback cb,
                                           CryptoProvider provider) throws ErrorCodeException {
        NativeLibraryLoader.initialize(nativeLoader);
        // Any ErrorCodeException from the constructor, such as code 1 for a null callback or
        // provider, reaches the caller unchanged.
        DapServer server = new DapServer(flags, arg, cb, provider);
        return server;
    }

    public static int getVersionCode() {
        NativeLibraryLoader.initialize(nativeLoader);
        return g();
    }

    public static int getCapabilities() {
        NativeLibraryLoader.initialize(nativeLoader);
        return h();
    }

    /**
     * Called from native code to read the error code from an ErrorCodeException passed as an Object.
     */
    protected static int unboxInt(Object result) {
        // Any object other than an ErrorCodeException throws ClassCastException here.
        ErrorCodeException ex = (ErrorCodeException)result;
        return ex.errorCode;
    }

    /**
     * Works like unboxInt but for CryptoException, returning its code field; any other type throws
     * ClassCastException.
     */
    protected static int unboxStatus(Object status) {
        CryptoException ex = (CryptoException)status;
        return ex.code;
    }

    public static String getErrorString(int code) {
        NativeLibraryLoader.initialize(nativeLoader);
        return b(code);
    }

    public static boolean isLoadable(Class cls) {
        // Unlike the other native calls here, this one skips the loader initialization, so it
        // needs an earlier call to have loaded the library; without that it throws
        // UnsatisfiedLinkError.
        return b(cls);
    }

    private static native void f();

    private static native int g();

    private static native String b(int code);

    private static native int h();

    private static native int i();

    private static native int j();

    private static native boolean b(Class cls);
}
