package com.lantarex.drabefen;

import unnamed.ServerInfo;

/**
 * Value object holding a service name and an enabled flag.
 *
 */
public class ServiceInfo {

    /**
     * Returns a wrapper around an instance of {@code ServerInfo}
     *
     * @param info the object holding server information
     */
    public ServiceInfo(final ServerInfo info) {
        // Shares the given object, with no copy.
        this.info = info;
    }

    /**
     * Returns a new instance of {@code ServiceInfo}
     *
     * @param name    the name of the service
     * @param enabled if {@code true} the service is enabled
     */
    public ServiceInfo(final String name, final boolean enabled) {
        info = new ServerInfo(name, enabled);
    }

    /**
     * Returns the underlying SDK object.
     *
     * @return the underlying SDK object
     */
    public ServerInfo getInfo() {
        return info;
    }

    /**
     * Returns the name of the service.
     *
     * @return the name of the service.
     */
    public String getName() {
        // The service name is stored in the address field.
        return info.address;
    }

    /**
     * Returns if the service is enabled or not.
     *
     * @return {@code true} if the service is enabled, {@code false} otherwise.
     */
    public boolean isEnabled() {
        // The enabled flag is stored in the secure field.
        return info.secure;
    }

    private final ServerInfo info;
}
