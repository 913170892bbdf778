/*
 * Loads the two native libraries once per process and offers a factory for AcmsClient plus a
 * native lookup of error-message text. Both public entry points run the load before any native
 * work.
 */
package com.lantarex.acms;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import unnamed.AcmsCallback2;
import unnamed.AcmsException;
import unnamed.AcmsSdk;

public class AcmsLoader {
    private static final String PACKAGE_NAME = "com.lantarex.acmssdk";
    private static final Logger log = Logger.getLogger(PACKAGE_NAME);
    /**
     * Set only after both libraries load, so a failed attempt leaves it false and the next call
     * tries again.
     */
    private static boolean loaded = false;

    public static AcmsSdk createClient(AcmsCallback2 acmsCallback) {
        loadLibraries();
        return new AcmsClient(acmsCallback);
    }

    public static String getErrorMessage(int i) {
        loadLibraries();
        return b(i);
    }

    static Class getExceptionClass() {
        return AcmsException.class;
    }

    static int getErrorCode(Object obj) {
        // Casts without checking, so any object other than an AcmsException throws
        // ClassCastException.
        return ((AcmsException) obj).errorCode;
    }

    private static native String b(int i);

    public static synchronized void loadLibraries() {
        if (loaded) {
            return;
        }
        try {
            System.loadLibrary("vncacmssdk");
            System.loadLibrary("vncacmsjni");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            log.log(Level.SEVERE, "Failed to load VNCACMSSDK", e);
            // Logging the device ABIs alongside the rethrown error shows which native builds the
            // device could use.
            log.severe("SUPPORTED_ABIS: " + Arrays.toString(getAbis()));
            throw e;
        }
    }

    @TargetApi(21)
    private static String[] getSupportedAbis() {
        try {
            // The field is read by reflection, and any lookup failure yields an empty array so
            // that logging still goes ahead.
            return (String[]) Build.class.getField("SUPPORTED_ABIS").get(null);
        } catch (IllegalAccessException | NoSuchFieldException unused) {
            return new String[0];
        }
    }

    private static String[] getCpuAbis() {
        return new String[]{Build.CPU_ABI, Build.CPU_ABI2};
    }

    private static String[] getAbis() {
        if (Build.VERSION.SDK_INT >= 21) {
            return getSupportedAbis();
        }
        return getCpuAbis();
    }
}
