/*
 * Wraps a RequestInfo, which is either given or built from a name, four ints and flags. Its
 * getters read fields other than the ones their names suggest: getPort returns flags, getMinPort
 * x, getMaxPort y, getBacklog width and getTimeout height.
 */
package com.lantarex.cdb;

import unnamed.RequestInfo;

public class ConnectionSpec {
    private RequestInfo spec;

    ConnectionSpec(int flags, String name, int x, int y, int width, int height) {
        spec = new RequestInfo(name, x, y, width, height);
        // Flags are assigned after construction because the RequestInfo constructor used here
        // takes no flags argument.
        spec.flags = flags;
    }

    ConnectionSpec(RequestInfo info) {
        spec = info;
    }

    public RequestInfo getSpec() {
        return spec;
    }

    public int getPort() {
        return spec.getFlags();
    }

    /**
     * Writes the same flags field that getPort reads back.
     */
    public void setPriority(int flags) {
        spec.flags = flags;
    }

    public String getHost() {
        return spec.getName();
    }

    public int getMinPort() {
        return spec.getX();
    }

    public int getMaxPort() {
        return spec.getY();
    }

    public int getBacklog() {
        return spec.getWidth();
    }

    public int getTimeout() {
        return spec.getHeight();
    }
}
