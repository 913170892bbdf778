package com.lantarex.drabefen;

import java.util.UUID;

import unnamed.ConnectionInfo;

/**
 * Application information: an identifier, a list of services and a name.
 */
public class ApplicationInfo2 {
    /**
     * New application information object
     *
     * @param uuid identifier of the application, prefixed with {@code "uuid:"}, or {@code null}
     * @param list list of services of the application
     * @param name name of the application
     *
     * @throws IllegalArgumentException if {@code uuid} does not start with {@code "uuid:"}
     */
    public ApplicationInfo2(final String uuid, final ServiceList list, final String name) {
        // A null uuid is allowed and is stored as a null identifier.
        if (uuid != null && !uuid.startsWith("uuid:")) {
            throw new IllegalArgumentException("Invalid application UIUD");
        }

        // The first five characters, "uuid:", are stripped before parsing; a malformed remainder
        // makes UUID.fromString throw IllegalArgumentException. The list must not be null.
        info = new ConnectionInfo((uuid != null) ? UUID.fromString(uuid.substring(5)) : null, list.getItems(), name);
    }

    /**
     * Returns the underlying SDK object
     * 
     * @return the underlying SDK object
     */

    public ConnectionInfo getInfo() {
        return info;
    }

    /**
     * Wraps an existing application information object.
     */
    public ApplicationInfo2(final ConnectionInfo base) {
        this.info = base;
    }

    /**
     * Returns the identifier of the application.
     * 
     * @return the identifier of the application
     */

    public String getUuid() {
        // Restores the "uuid:" prefix that the constructor stripped, so an identifier round-trips
        // unchanged.
        return (info.uuid != null) ? ("uuid:" + info.uuid.toString()) : null;
    }

    /**
     * Returns the list of services of the application.
     * 
     * @return the list of services of the application
     */

    public ServiceList getServices() {
        // A new wrapper is made on each call, but it shares the underlying list.
        return (info.list == null) ? null : new ServiceList(info.list);
    }

    /**
     * Returns the application name
     * 
     * @return the application name
     */
    public String getName() {
        return info.label;
    }

    private ConnectionInfo info;
}
