package com.lantarex.dhcp;

import android.content.Context;

import java.net.Inet4Address;

import unnamed.PeerListener;
import unnamed.ServiceException;

/**
 * Owns one native server handle; zero means no native server exists or it has been freed.
 */
class NativeDhcpServer {

    /* package private */NativeDhcpServer(Context context, final PeerListener config) throws ServiceException {

        // A null context or listener is rejected with status 5 before any native server is
        // created.
        if (context == null || config == null) {
            throw new ServiceException(5);
        }
        this.config = config;

        // The adapter carries native callbacks to the listener, so it is built before the native
        // server exists.
        handle = createServer(new DhcpServerAdapter(config));
        // A zero handle means native creation failed; the constructor throws status 2 and the
        // instance is never usable.
        if (handle == 0) {
            throw new ServiceException(2);
        }
    }

    /**
	 * Frees the native server if {@link #close()} has not been called.
	 */
    @Override
    protected void finalize() {
        close();
    }

    /**
	 * Frees the native server and returns this instance to an invalid state.
	 * Calling {@link #close()} on an already closed instance has no effect.
	 */
    public void close() {
        // Zero marks an already freed server, so a second close or a later finalize does not free
        // it twice.
        if (0 != handle) {
            destroyServer(handle);
            // Zeroing the handle after destroying it keeps close idempotent.
            handle = 0;
        }
    }

    // Native methods
    private native long createServer(DhcpServerAdapter adapter);

    private native void destroyServer(long serverHandle);

    private native int start(long serverHandle);

    private native int getState(long serverHandle);

    private native int setBoolOption(long serverHandle, String name, boolean value);

    private native int setIntOption(long serverHandle, int value);

    private native int setStringOption(long serverHandle, String value);

    private native int setBytesOption(long serverHandle, String name, byte[] value);

    private native String getOptionString(long serverHandle, int optionValue);

    private native int addSubnet(long serverHandle, String serverAddress, Inet4Address lowerAddress,
                                 Inet4Address upperAddress);

    private native int addSubnetWithGateway(long serverHandle, String serverAddress,
                                            Inet4Address lowerAddress, Inet4Address upperAddress, Inet4Address gateway);

    private native int addSubnetFull(long serverHandle, String serverAddress,
                                     Inet4Address lowerAddress, Inet4Address upperAddress, Inet4Address gateway,
                                     Inet4Address dnsServer);

    private native int setPairOption(long serverHandle, String option, String value);

    private native String getOptionValue(long serverHandle, String option);


    // Checks the status code of a call into native code. If the status is not
    // zero then a ServiceException is thrown.
    private static void checkStatus(int status) throws ServiceException {
        // Any nonzero native status becomes a ServiceException carrying that same code.
        if (0 != status) {
            throw new ServiceException(status);
        }
    }


    private long handle;
    private final PeerListener config;
}
