/*
 * Holds a single static native method that takes a string key and returns an int, and has no Java
 * caller in this class.
 */
package com.lantarex.cdb;

public class NativeLookup {
    private static native int b(String key);
}
