/*
 * Loads the vncrtp native library once, under the class lock, and looks up error strings only
 * after loading it.
 */
package com.lantarex.rtp;

public class VncRtpLibrary {
   private static boolean loaded = false;
   private static native String     b (int err);

   public static String errorString (int err) {
      ensureLoaded ();
      return b (err);
   }

   public static synchronized void ensureLoaded () {
      if (!loaded) {
         System.loadLibrary ("vncrtp");
         loaded = true;
      }
   }
}
