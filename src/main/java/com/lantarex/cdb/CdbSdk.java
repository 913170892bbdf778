/*
 * Entry point for the CDB layer. It loads two native libraries once per process, creates sessions,
 * and looks up error messages. It also has static helpers that read error codes out of exception
 * objects and return those exception classes.
 */
package com.lantarex.cdb;

import android.os.Build;

import java.util.logging.Level;
import java.util.logging.Logger;

import unnamed.CdbConfig;
import unnamed.ErrorCodeException;
import unnamed.SbpProtocolException;
import unnamed.SessionListener;
import unnamed.VncSession;

public class CdbSdk {
    private static final Logger log = Logger.getLogger("com.lantarex.cdbsdk");
    /**
     * Guarded by the class lock through the synchronized ensureLoaded. It is set only after both
     * libraries load, so a failure leaves it false and the next call tries again.
     */
    private static boolean loaded = false;

    public static synchronized void ensureLoaded() {
        if (!loaded) {
            try {
                System.loadLibrary("vnccdbsdk");
                System.loadLibrary("vnccdbjni");
                loaded = true;
            } catch (UnsatisfiedLinkError e) {
                log.log(Level.SEVERE, "Failed to load VNCCDBSDK", e);
                log.severe("CPU_ABI: " + Build.CPU_ABI);
                log.severe("CPU_ABI2: " + Build.CPU_ABI2);
                throw e;
            }
        }
    }

    /**
     * Casts without a check, so any object other than an ErrorCodeException throws
     * ClassCastException; unboxStatus does the same for SbpProtocolException.
     */
    static int unboxResult(Object result) {
        ErrorCodeException ex = (ErrorCodeException) result;
        return ex.errorCode;
    }

    public static String getErrorMessage(int code) {
        // Loads the libraries first, so the message lookup works even before any session exists.
        ensureLoaded();
        return b(code);
    }

    static int unboxStatus(Object status) {
        SbpProtocolException ex = (SbpProtocolException) status;
        return ex.sbpError;
    }

    static Class getResultClass() {
        return ErrorCodeException.class;
    }

    static Class getStatusClass() {
        return SbpProtocolException.class;
    }

    public static VncSession createSession(CdbConfig info, SessionListener sink) {
        ensureLoaded();
        return new CdbSession(info, sink);
    }

    private static native String b(int code);

    private static native int h();

    private static native int i();

    private static native int j();

    private static native int k();
}
