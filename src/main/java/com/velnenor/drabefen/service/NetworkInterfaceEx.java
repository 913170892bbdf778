/*
 * Wraps the two java.net.NetworkInterface lookups with retries: a SocketException leads to a
 * warning log and a 100 ms sleep, up to RETRY_COUNT times, after which the last exception is
 * rethrown. With RETRY_COUNT at 4 that means five attempts and at most about 400 ms of sleeping.
 */
package com.velnenor.drabefen.service;

import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkInterfaceEx {

    private static final String SUB_TAG = NetworkInterfaceEx.class.getSimpleName() + "#";

    private static final int RETRY_COUNT = 4;
    private static final int RETRY_INTERVAL = 100; // msec

    public static NetworkInterface getByName(String name) throws SocketException {
        for (int i = 0;; i++) {
            try {
                // A name with no matching interface returns null rather than throwing, so that
                // case is not retried.
                return NetworkInterface.getByName(name);
            } catch (SocketException e) {
                if (i >= RETRY_COUNT) {
                    throw e;
                }
                Log.w("DrabeFenServer", SUB_TAG + "NetworkInterface.getByName(): exception", e);
                try {
                    // An interrupt only cuts this wait short; the loop still retries.
                    Thread.sleep(RETRY_INTERVAL);
                } catch (InterruptedException e1) {
                    // nop
                }
            }
        }
    }

    public static Enumeration getNetworkInterfaces() throws SocketException {
        for (int i = 0;; i++) {
            Enumeration interfaces;
            try {
                interfaces = NetworkInterface.getNetworkInterfaces();
            } catch (SocketException e) {
                if (i >= RETRY_COUNT) {
                    throw e;
                }
                Log.w("DrabeFenServer", SUB_TAG + "NetworkInterface.getNetworkInterfaces(): exception", e);
                try {
                    Thread.sleep(RETRY_INTERVAL);
                } catch (InterruptedException e1) {
                    // nop
                }
                continue;
            }
            // A null enumeration becomes a SocketException at once, without a retry.
            if (interfaces == null) {
                throw new SocketException("no interface is available");
            }
            return interfaces;
        }
    }
}
