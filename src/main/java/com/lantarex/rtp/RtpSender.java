/*
 * Sends payload data through a native RTP stream, with variants that target a given RtpSession or
 * attach up to 16 application id/role pairs. The constructor only validates arguments and loads
 * the library. connect creates the native handle, which setTimeout and every send method need.
 * destroy2, also run by finalize, sends an empty end-of-stream packet and then frees the handle.
 * Public methods lock the sender, and those that use a session also lock that session while its
 * native handle is read and used.
 */
package com.lantarex.rtp;

import android.util.Log;

import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Collection;

import unnamed.AudioCategory;
import unnamed.PayloadType;
import unnamed.RtpException;
import unnamed.RtpTransmitter;

public class RtpSender {
   /**
    * Starting length of sourceIds and counters; fillSources allocates new arrays when a call
    * brings more sources than they hold.
    */
   private static int sourceCapacity = 4;

   /**
    * Parallel arrays filled by fillSources: slot i holds the app id and role of the i-th source,
    * and the native send receives them together with a count.
    */
   private int[] sourceIds;
   private int[] counters;

   /**
    * Zero means not connected. connect sets it and destroy2 clears it, and the send methods and
    * setTimeout throw RtpException(1) while it is zero.
    */
   private long nativeHandle;
   private final int maxPacketSize;
   private final PayloadType mediaType;
   private final int bufferDepth;
   private RtpTransmitter sink;

   private static native int    a (long stream, int timeoutSec);
   private static native int    a (long stream, long session);
   private static native int    a (long stream, String primaryAddress, int payloadType, int maxPacketSize, int bufferDepth);
   private static native int    a (long stream, ByteBuffer payload, int length, int flags, int hash, boolean valid);
   private static native int    a (long stream, ByteBuffer payload, int length, long session, int flags, int hash, boolean valid);
   private static native int    a (long stream, ByteBuffer payload, int length, long session, int appIds[], int appData[], int size, boolean valid);
   private static native int    a (long stream, ByteBuffer payload, int length, int appIds[], int appData[], int size, boolean valid);
   private static native long   a (RtpSender session, StreamController stream);
   private static native void   a (long handle);
   private static native int    b (long handle);

   /**
    * Rejects an unknown payload type, a negative maxPacketSize or a non-positive bufferDepth. The
    * library is loaded before the payload type lookup, and no native object exists until connect.
    */
   public RtpSender (RtpTransmitter target, int payloadType, int maxPacketSize, int bufferDepth) {
      sink = target;
      sourceIds = new int[sourceCapacity];
      counters = new int[sourceCapacity];
      VncRtpLibrary.ensureLoaded ();
      mediaType = PayloadType.fromPayloadType (payloadType);
      if (mediaType == null ) {
         throw new IllegalArgumentException ();
      }
      if (maxPacketSize < 0 || bufferDepth <= 0) {
         throw new IllegalArgumentException ();
      }
      this.maxPacketSize = maxPacketSize;
      this.bufferDepth = bufferDepth;
   }

   /**
    * Copy the IDs and counts of up to 16 applications into the source arrays.
    *
    * @return The number of entries to use.
    */
   private int fillSources(Collection sources) {
      int i = 0;
      // A null collection leaves i at 0, so the native call gets an empty source list.
      if(sources != null) {
         int c = sources.size();
         // Caps the count at 16, so with 20 sources only the first 16 in iteration order are
         // copied and 16 is returned.
         if(c > 16) {
            Log.e(getClass().getName(), "Maximum number of applications in RTP header reached ");
            c = 16;
         }
         // Compares the uncapped size but allocates the capped count. With length-4 arrays, 6
         // sources give new length-6 arrays, while 3 sources reuse the length-4 arrays and the
         // native call is told 3.
         if(sourceIds == null || sources.size() > sourceIds.length) {
            sourceIds = new int[c];
            counters = new int[c];
         }
         for(Object ac : sources) {
            AudioCategory cat = (AudioCategory) ac;
            sourceIds[i] = cat.getAppId();
            counters[i] = cat.getAppRole();
            // Stops after c entries, so the loop never writes past the capped count.
            if(++i >= c) {
               break;
            }
         }
         return c;
      }
      return i;
   }
   /**
    * Pass a session to the native sender.
    *
    * @param session is the session to use.
    *
    * @return The native result, or 0 if the session has no native handle.
    *
    * @exception RtpException if the sender is not connected.
    */
   public synchronized int sendSession (RtpSession session) throws RtpException {
      int ret;

      if (nativeHandle == 0)
         throw new RtpException (1);

      // Holding the session lock while its handle is read and used makes a concurrent close of
      // that session wait until the native call returns. Reading the handle also creates it if the
      // session is not closed.
      synchronized (session) {
         long nativeSession = session.nativeHandle ();
         if (nativeSession == 0)
            ret = 0;
         else
            ret = a (nativeHandle, nativeSession);
      }

      return ret;
   }

   RtpTransmitter getSink () {
      return sink;
   }

   public synchronized void setTimeout (int timeoutSec) throws RtpException {
      if (nativeHandle == 0)
         throw new RtpException (1);

      // Any nonzero native result is reported as RtpException(-74), and the native code is not
      // passed on.
      int rc = a (nativeHandle, timeoutSec);
      if (rc != 0) {
         throw new RtpException (-74);
      }
   }

   /**
    * Creates the native handle, bound to this sender and the StreamController, and then configures
    * it. If configuration fails, destroy2 releases the handle, so the sender is left unconnected
    * and the native code is thrown.
    */
   public synchronized void connect (String primaryAddress, StreamController stream) throws RtpException {
      if (null == primaryAddress || null == stream)
         throw new IllegalArgumentException ();

      nativeHandle = a (this, stream);
      // A zero handle means native creation failed, so nothing needs releasing.
      if (nativeHandle == 0)
         throw new RtpException (-1);

      int rc = a (nativeHandle, primaryAddress, mediaType.getPayloadType (), maxPacketSize, bufferDepth);
      if (rc != 0) {
         /* We want to get rid of any objects created in connect. */
         destroy2 ();
         throw new RtpException (rc);
      }
   }

   public synchronized void send (ByteBuffer payload, int length, int flags, int hash, boolean valid) throws RtpException {
      if (nativeHandle == 0)
         throw new RtpException (1);

      // Checks run in this order: negative length, then, for a positive length, a null payload,
      // too few remaining bytes, and more bytes than the payload type's frame count for
      // bufferDepth. A zero length skips the payload checks, so a null payload is allowed then.
      if (length < 0) {
         throw new IllegalArgumentException ();
      }
      if (length > 0) {
         if (payload == null) {
            throw new IllegalArgumentException ();
         }
         if (payload.remaining () < length) {
            throw new BufferUnderflowException ();
         }
         if (length > mediaType.getFrameCount (bufferDepth)) {
            throw new BufferOverflowException ();
         }
      }

      int result = a (nativeHandle, payload, length, flags, hash, valid);

      if (result != 0) {
         throw new RtpException (result);
      } else {
         // The position moves only on success, so a failed send leaves the buffer position
         // unchanged.
         if (length > 0) {
            ((Buffer) payload).position (payload.position () + length);
         }
         return;
      }
   }

   /**
    * Send data to an explicit session.
    *
    * @param payload is the buffer of data to send.
    * @param length is the amount of data from the buffer's position to send.
    * @param session is the sesion to send the data over.
    *
    * @exception RtpException if sending failed.
    */
   public synchronized void sendToSession (ByteBuffer payload, int length, RtpSession session, int flags, int hash, boolean valid) throws RtpException {
      int result;

      if (nativeHandle == 0)
         throw new RtpException (1);

      if (length < 0) {
         throw new IllegalArgumentException ();
      }
      if (length > 0) {
         if (payload == null) {
            throw new IllegalArgumentException ();
         }
         if (payload.remaining () < length) {
            throw new BufferUnderflowException ();
         }
         // Here the upper bound comes from the session's setMode(bufferDepth), not from the
         // payload type. setMode returns 0 when the session is closed or its handle cannot be
         // created, so any positive length then overflows.
         if (length > session.setMode (bufferDepth)) {
            throw new BufferOverflowException ();
         }
      }

      synchronized (session) {
         long nativeSession = session.nativeHandle ();
         // The session has no native handle (e.g. it was closed).
         if (nativeSession == 0)
            result = -21;
         else
            result = a (nativeHandle, payload, length, nativeSession, flags, hash, valid);
      }

      if (result != 0) {
         throw new RtpException (result);
      } else {
         if (length > 0) {
            ((Buffer) payload).position (payload.position () + length);
         }
         return;
      }
   }

   /**
    * Works like sendToSession but also passes application id/role pairs. fillSources runs only
    * after the session handle is known to be nonzero, while both locks are held.
    */
   public synchronized void sendToSessionSources (ByteBuffer payload, int length, RtpSession session, Collection sources, boolean valid) throws RtpException {
      int result;

      if (nativeHandle == 0) {
         throw new RtpException (1);
      }

      if (length < 0) {
         throw new IllegalArgumentException ();
      }
      if (length > 0) {
         if (payload == null) {
            throw new IllegalArgumentException ();
         }
         if (payload.remaining () < length) {
            throw new BufferUnderflowException ();
         }
         if (length > session.setMode (bufferDepth)) {
            throw new BufferOverflowException ();
         }
      }

      synchronized (session) {
         long nativeSession = session.nativeHandle ();
         // The session has no native handle (e.g. it was closed).
         if (nativeSession == 0) {
            result = -21;
         } else {
            int size = fillSources(sources);
            result = a (nativeHandle, payload, length, nativeSession, sourceIds, counters, size, valid);
         }
      }

      if (result != 0) {
         throw new RtpException (result);
      } else {
         if (length > 0) {
            ((Buffer) payload).position (payload.position () + length);
         }
         return;
      }
   }

   /**
    * Sends without a session. The length is checked against the payload type's frame count, and
    * the source pairs come from fillSources.
    */
   public synchronized void sendToSources (ByteBuffer payload, int length, Collection sources, boolean valid) throws RtpException {
      if (nativeHandle == 0) {
         throw new RtpException (1);
      }

      if (length < 0) {
         throw new IllegalArgumentException ();
      }
      if (length > 0) {
         if (payload == null) {
            throw new IllegalArgumentException ();
         }
         if (payload.remaining () < length) {
            throw new BufferUnderflowException ();
         }
         if (length > mediaType.getFrameCount (bufferDepth)) {
            throw new BufferOverflowException ();
         }
      }

      int size = fillSources(sources);

      int result = a (nativeHandle, payload, length, sourceIds, counters, size, valid);

      if (result != 0) {
         throw new RtpException (result);
      } else {
         if (length > 0) {
            ((Buffer) payload).position (payload.position () + length);
         }
         return;
      }
   }

   /**
    * Swaps the handle to zero under the lock and does the native work outside it, so only one
    * caller frees a given handle and later calls do nothing. A failed zero-length end-of-stream
    * packet is only logged before the handle is freed.
    */
   public void destroy2 () {
      long toDestroy;
      synchronized (this) {
         toDestroy = nativeHandle;
         nativeHandle = 0;
      }
      if (toDestroy != 0) {
         int rc = a (toDestroy, null, 0, 0, 0, true);
         if (rc != 0) {
            Log.e (getClass ().getName (), "Error sending end-of-stream packet in destroy(): " + VncRtpLibrary.errorString (rc));
         }
         a (toDestroy);
      }
   }

   @Override
   protected void finalize () throws Throwable {
      try {
         destroy2 ();
      } finally {
         super.finalize ();
      }
   }
}
