package com.lantarex.drabefen;

import android.content.Context;

import java.util.logging.Logger;

import unnamed.AbstractRequestHandler;
import unnamed.DrabeFenUpnpNativeLoader;
import unnamed.ProtocolException;
import unnamed.ServerConnection;
import unnamed.ServerListener2;

/**
 * Provides access to the DrabeFen UPnP implementation.
 *
 *<p>
 * The SDK is initialised on first use; {@link #createConnection} returns a
 * {@link ServerConnection} which provides server-specific UPnP functionality.
 *</p>
 */
public class DrabeFenSdk {

   //~ Static attributes ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

   /** Logger. */
   private final static Logger log = 
      Logger.getLogger ("com.lantarex.mirrorlinkupnpsdk");

   /** Helper class to load native libraries. */
   private static DrabeFenUpnpNativeLoader loader = 
      new DrabeFenUpnpNativeLoader ();

   /** 
    *  <b>TRUE</b> if the SDK has been initialised.
    *  @see #ensureInitialized
    */
   private static boolean initialized = false;

   /** The result of {@link #f}. */
   private static int initResult;

   //~ Static methods ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

   /**
    * Create an instance of the UPnP server device.
    *
    * @param context         The calling Android context.
    * @param eventListener   Notified of additional events from the UPnP runtime.
    * @param requestHandler  Callback implementation which is invoked for
    *                        incoming UPnP events.
    * @param primaryMcsPort  Specifies the primary MCS port number.
    * @param primaryUpnpPort Specifies the primary UPnP port number.
    *
    * @exception ProtocolException
    *            The SDK could not be initialized.
    * @return A {@link ServerConnection} object.
    */
   public static ServerConnection createConnection (
      Context            context,
      ServerListener2    eventListener,
      AbstractRequestHandler requestHandler,
      int                 primaryMcsPort,
      int                 primaryUpnpPort) 
      throws ProtocolException {
      // Initialisation runs before the device is built, so a failed native setup throws here and
      // no device is ever created.
      ServerConnection ret;

      ensureInitialized ();

      ret = new DrabeFenUpnpDevice(
         context,
         eventListener, 
         requestHandler,
         primaryMcsPort,
         primaryUpnpPort);

      return ret;
   }

   /**
    * Get the error string corresponding to the supplied result code.
    *
    * @param result The result code.
    *
    * @return The error string, or <code>null</code> if the SDK could not be
    *         initialized.
    */
   public static String getErrorMessage (int result) {
      String ret = null;

      try {
         // Initialisation failure is logged and swallowed, so callers see null rather than an
         // exception.
         ensureInitialized ();
         ret = c (result);
      } catch (ProtocolException e) {
         log.severe ("Failed to initialize SDK: "+e.getMessage ());
      }

      return ret;
   }

   /**
    * Get the version of the SDK implementation.
    *
    * @return The version, or -1 if the SDK could not be initialized.
    */
   public static int getVersion () {
      int ret = -1;

      try {
         // On initialisation failure the -1 default is returned.
         ensureInitialized ();
         ret = j ();
      } catch (ProtocolException e) {
         log.severe ("Failed to initialize SDK: "+e.getMessage ());
      }

      return ret;
   }

   //~ Native methods ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

   /** Returns the error string for a result code. */
   native private static String      c (int error);

   /** Initialises the SDK; returns <b>0</b> on success. */
   native private static int         f ();

   native private static void        g ();

   native private static int         h ();

   native private static int         i ();

   /** Returns the SDK version. */
   native private static int         j ();

   native private static int         k ();

   //~ Private static methods ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

   /**
    * Ensure that the SDK has been initialized.
    *
    * @exception ProtocolException 
    *            The SDK could not be initialized.
    */
   private static synchronized void ensureInitialized () 
      throws ProtocolException {
      // The libraries are loaded and f() is called at most once per process; the result is cached
      // even when it is non-zero.
      if (initialized == false) {
         loader.loadNativeLibraries ();
         initResult = f ();
         // Set even on failure, so a failed initialisation is never retried and every later call
         // rethrows the same code.
         initialized = true;
      }

      // Runs on every call, so each caller after a failed initialisation gets its own exception.
      if (initResult != 0) {
         throw new ProtocolException (initResult);
      }
   }

   /**
    * Create an exception for a result code, with its error string if one
    * is available.
    */
   public static ProtocolException createError (int result) {
      ProtocolException ret;
      // Null here means initialisation failed, and the exception then carries only the code.
      String            message = getErrorMessage (result);

      if (message != null) {
         ret = new ProtocolException (result, message);
      } else {
         ret = new ProtocolException (result);
      }

      return ret;
   }
};
