package com.lantarex.dhcp;

import java.util.logging.Level;
import java.util.logging.Logger;

import unnamed.DhcpServerNativeLoader;
import unnamed.ServiceException;

public class DhcpSdk {

    /**
     * Logger name used for failures of this SDK.
     */
    private static final Logger logger = Logger.getLogger("com.lantarex.dhcpserversdk");

    /**
     * Holds the result of the one native init call, so later calls report the same failure.
     */
    private static int status;
    
    private static DhcpServerNativeLoader sdk = new DhcpServerNativeLoader();

    private static boolean initialized = false;

    // Do SDK initialization. Throws a ServiceException on any failure.
    // This method is thread safe and can be safely called repeatedly.
    private static synchronized void initialize() throws ServiceException {

        // Initialize the SDK if it is the first time
        if (!initialized) {
            // The native libraries must be loaded before the first native call below.
            sdk.loadNativeLibraries();
            
            // Do internal init of the shared library
            status = nativeInit();
            
            // Set even when init fails, so init is never retried and every later call throws the
            // stored status.
            initialized = true;
        }
        
        // Checked on every call, not only the first one.
        if (status != 0) {
            throw new ServiceException(status);
        }
        
    }

    /*
     * Native functions
     */

    private static native int nativeInit();
    private static native void nativeShutdown();
    private static native int nativeGetVersion();
    private static native String getErrorMessage(int errorCode);
    private static native int nativeStartServer();
    private static native int nativeGetPort();
    private static native int nativeGetState();
    
    // Returns -1 if the SDK could not be initialized
    public static int startServer()
    {
        // Stays -1 when initialization throws, which lets callers tell that apart from a native
        // result.
        int ret = -1;

        // Ensure the SDK is initialized
        try {
            initialize();
            ret = nativeStartServer();
        } catch (ServiceException e) {
            logger.log(Level.SEVERE, "Failed to initialize SDK", e);
        }
        
        return ret;
    }
}
