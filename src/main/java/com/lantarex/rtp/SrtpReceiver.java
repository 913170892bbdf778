/*
 * Wraps a native receive context that reports events through a ChannelControl and decrypts
 * payloads for an RtpSession. The constructor validates its arguments, creates the context and
 * configures it, and releases the context if configuration fails. Each public method except
 * release throws RtpException(2) once the handle is gone. release, also run by finalize, clears
 * the handle under the lock and frees it outside.
 */
package com.lantarex.rtp;

import unnamed.RtpException;

public class SrtpReceiver {
   /**
    * Returned by getOwner, so ChannelControl can pass it to the session listener.
    */
   private unnamed.RtpSession owner;
   private long handle;

   private static native int a (long context, int mark);
   private static native int a (long context, int flags, long stream, byte[] payload, int offset, int length);
   private static native int a (long context, String sr, int sc, int rdc, int openChannel, boolean padding);
   private static native long a (SrtpReceiver receiver, ChannelControl control);
   private static native void a (long context);
   private static native void a (long context, boolean enabled);
   private static native void b (long context);

   public SrtpReceiver (unnamed.RtpSession owner, String sr, ChannelControl control, int sc, int rdc, int openChannel, boolean padding) throws RtpException {
      this.owner = owner;
      VncRtpLibrary.ensureLoaded ();

      // sc and rdc may be zero, but openChannel must be positive.
      if (null == sr || null == control || sc < 0 || rdc < 0 || openChannel <= 0 ) {
         throw new IllegalArgumentException ();
      }

      handle = a (this, control);
      if (handle == 0) {
         throw new RtpException (-1);
      }
      int rc = a (handle, sr, sc, rdc, openChannel, padding);
      if (rc != 0) {
         /* We want to get rid of any created objects. */
         release ();
         throw new RtpException (rc);
      }
   }

   /**
    * Get the owner this receiver was created for.
    */
   unnamed.RtpSession getOwner () {
      return owner;
   }

   /**
    * Set the mark value.
    */
   public synchronized void setMark (int mark) throws RtpException {
      if (handle == 0) {
         throw new RtpException (2);
      }

      int rc = a (handle, mark);
      if (rc != 0) {
         // The native code is replaced by -74.
         throw new RtpException (-74);
      }
   }

   public synchronized int decrypt (int originalWait, RtpSession session, byte[] payload, int offset, int length) throws RtpException {
      if (handle == 0) {
         throw new RtpException (2);
      }

      // The session lock keeps the session from being closed while its native handle is in use.
      synchronized (session) {
         long stream = session.nativeHandle ();
         // The session has no native handle (e.g. it was closed).
         if (stream == 0)
            return -21;

         return a (handle, originalWait, stream, payload, offset, length);
      }
   }

   public synchronized void setEnabled (boolean enabled) throws RtpException {
      if (handle == 0) {
         throw new RtpException (2);
      }

      a (handle, enabled);
   }

   /**
    * Release objects and resources associated with the context.
    */
   public void release () {
      long toDestroy;
      synchronized (this) {
         // Clearing the handle under the lock means only one caller frees it, and later calls do
         // nothing.
         toDestroy = handle;
         handle = 0;
      }
      if (toDestroy != 0) {
         a (toDestroy);
      }
   }

   public synchronized void start() throws RtpException {
       if(handle == 0 ) {
           throw new RtpException(2);
       }
       b(handle);
   }
   @Override
   protected void finalize () throws Throwable {
      try {
         release ();
      } finally {
         super.finalize ();
      }
   }
}
