/*
 * Read-only view of a CdbConfig, handed to native session setup. Each getter reads through to the
 * config, so later changes to that config show through.
 */
package com.lantarex.cdb;

import unnamed.CdbConfig;

public class ConnectionInfo {
    CdbConfig info;

    public ConnectionInfo(CdbConfig config) {
        info = config;
    }

    public int getPort() {
        return info.getPort();
    }

    public String getName() {
        return info.getName();
    }

    public int getTimeout() {
        return info.getTimeout();
    }

    public int getFlags() {
        return info.getFlags();
    }
}
