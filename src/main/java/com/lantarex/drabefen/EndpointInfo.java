package com.lantarex.drabefen;

import unnamed.StatusInfo;

/**
 * Value object holding a host, a port and a retry count.
 */
public class EndpointInfo {

    /**
     * Returns a wrapper around a {@link StatusInfo} object.
     *
     * @param info the native object
     */
    public EndpointInfo(final StatusInfo info) {
        this.info = info;
    }

    /**
     * Returns a new instance of an {@code EndpointInfo} object.
     *
     * @param strUrl the host
     * @param delay the port
     * @param retry the maximum number of retries
     */
    public EndpointInfo(final String strUrl, final int delay, final int retry) {
        // The delay argument is stored as the port.
        this.info = new StatusInfo(strUrl, delay, retry);
    }

    /**
     * Returns the underlying SDK object.
     *
     * @return the underlying SDK object
     */
    public StatusInfo getInfo() {
        return info;
    }

    /**
     * Returns the host.
     *
     * @return the host
     */
    public String getHost() {
        return info.host;
    }

    /**
     * Returns the port.
     *
     * @return the port
     */
    public int getPort() {
        return info.port;
    }


    /**
     * Returns the maximum number of retries.
     *
     * @return the maximum number of retries
     */
    public int getMaxRetries() {
        return info.maxRetries;
    }

    private final StatusInfo info;
}
