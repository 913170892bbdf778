/*
 * Keeps the connection parameters of an RTP session and creates its native session from them on
 * the first nativeHandle call, unless close has already run. Operations on two sessions lock both
 * in an order set by their native handles, so opposite pairings take the locks the same way.
 * Single-session queries return 0 when no native handle exists. close frees the handle and stops
 * it from being created again.
 */
package com.lantarex.rtp;

public class RtpSession {
   private final int bufferSize;
   private final String address;
   private final int flags;
   /**
    * Zero until nativeHandle creates the native session, and zero again after close.
    */
   private long handle;
   private final int mtu;
   private final int port;
   /**
    * Once true, nativeHandle never creates the native session again.
    */
   private boolean closed;

   private static native int    a (long session, int status);
   private static native int    a (long session, int status, long /*peer*/ strobe);
   private static native int    a (long session, long target, byte[] ip, int port, byte[] code, int flags);
   private static native long   a (String message, int precision, int value, int limit, int rawBytes);
   private static native void   a (long result);
   private static native boolean a (long session, long peer);
   private static native int    b (long handle);
   private static native int    b (long session, int status);
   private static native int    d (int err);

   public RtpSession (String address, int port, int mtu, int bufferSize, int flags) {
      VncRtpLibrary.ensureLoaded ();
      this.handle = 0;
      this.address = address;
      this.port = port;
      this.mtu = mtu;
      this.bufferSize = bufferSize;
      this.flags = flags;
      closed = false;
   }

   public static int mapError (int err) {
      return d (err);
   }

   /**
    * Order this session and another by native handle so that both can be
    * locked in a consistent order.
    */
   private void lockOrder (RtpSession other, RtpSession[] order) {
      // Each handle is read under its own lock, which may also create it. The session with the
      // lower handle goes first. Equal handles, such as both 0 or the same session passed twice,
      // put other first, and re-entering the same lock is allowed.
      long idThis, idOther;
      synchronized (this) {
         idThis = nativeHandle ();
      }
      synchronized (other) {
         idOther = other.nativeHandle ();
      }

      if (idThis < idOther) {
         order[0] = this;
         order[1] = other;
      } else {
         order[0] = other;
         order[1] = this;
      }
   }

   public int transmit (
      int family,
      RtpSession target) {
      int         ret = 0;

      RtpSession[] order = new RtpSession[2];
      lockOrder (target, order);

      // The native call runs only if both handles are still nonzero once both locks are held;
      // otherwise 0 is returned.
      synchronized (order[0]) {
         if (order[0].nativeHandle () != 0) {
            synchronized (order[1]) {
               if (order[1].nativeHandle () != 0) {
                  ret = a (
                     nativeHandle (), 
                     family,
                     target.nativeHandle ());
               }
            }
         }
      }

      return ret;
   }

   public int transmitWith (RtpSession target, byte[] ip, int port, byte[] dscpList, final int nSources){
      int         ret = 0;

      RtpSession[] order = new RtpSession[2];
      lockOrder (target, order);

      // Uses the same two-lock order as transmit, and returns 0 when either session has no handle.
      synchronized (order[0]) {
         if (order[0].nativeHandle () != 0) {
            synchronized (order[1]) {
               if (order[1].nativeHandle () != 0) {
                  ret = a (
                     nativeHandle (), 
                     target.nativeHandle (),
                     ip,
                     port,
                     dscpList,
                     nSources);
               }
            }
         }
      }

      return ret;
   }
   /**
    * Close the session.
    */
   public synchronized void close () {
      // Setting closed before the handle is freed stops nativeHandle from creating a new native
      // session afterwards.
      closed = true;
      if (handle != 0) {
         a (handle);
         handle = 0;
      }
   }

   public boolean matchesSession (RtpSession target) {
      // Stays false when either session has no native handle.
      boolean    ret = false;

      RtpSession[] order = new RtpSession[2];
      lockOrder (target, order);

      synchronized (order[0]) {
         if (order[0].nativeHandle () != 0) {
            synchronized (order[1]) {
               if (order[1].nativeHandle () != 0) {
                  ret = a (
                     nativeHandle (),
                     target.nativeHandle ());
               }
            }
         }
      }

      return ret;
   }
   public synchronized int setLevel (int level) {
      int ret;
      long session;

      session = nativeHandle ();
      // A closed session, or one whose handle cannot be created, reports 0 instead of calling
      // native code.
      if (session == 0) {
         ret = 0;
      } else {
         ret = a (session, level);
      }

      return ret;
   }
   public String getAddress () {
      return address;
   }
   public int getPort () {
      return port;
   }
   public synchronized int setMode (int status) {
      int ret;
      long session;

      session = nativeHandle ();
      if (session == 0) {
         ret = 0;
      } else {
         ret = b (session, status);
      }

      return ret;
   }
   public int getMtu () {
      return mtu;
   }
   public int getBufferSize () {
      return bufferSize;
   }
   public int getFlags () {
      return flags;
   }
   public synchronized int getStatus () {
      int ret;
      long session;

      session = nativeHandle ();
      if (session == 0) {
         ret = 0;
      } else {
         ret = b (session);
      }

      return ret;
   }
   public synchronized int getStats() {
       int ret;
       long session;

       session = nativeHandle();
       if(session == 0) {
           ret = 0;
       } else {
           ret = setMode(mtu);
       }

       return ret;
   }

   /**
    * Return the native session handle, creating it on first use unless the
    * session has been closed.
    */
   long nativeHandle () {
      // The method itself takes no lock; each caller in these files holds this session's lock when
      // it calls it.
      if (handle == 0 && !closed) {
         handle = a (address, port, mtu, bufferSize, flags);
      }
      return handle;
   }
};
