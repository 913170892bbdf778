package com.lantarex.drabefen;

import unnamed.ServiceEntry;

/**
 * Value object holding an id and a URL.
 *
 */
public class IconInfo {

    /**
     * Returns a wrapper around an instance of {@link ServiceEntry}
     *
     * @param item the underlying icon info
     */
    public IconInfo(final ServiceEntry item) {
        this.info = item;
    }

    /**
     * Returns an instance of {@code IconInfo}
     *
     * @param id the id
     * @param url the URL
     */

    public IconInfo(final int id, final String url) {
        info = new ServiceEntry(id, url);
    }

    /**
     * Returns the underlying SDK object
     *
     * @return the underlying SDK object
     */
    public ServiceEntry getInfo() {
        return info;
    }

    /**
     * Returns the id
     *
     * @return the id
     */

    public int getId() {
        return info.port;
    }

    /**
     * Returns the URL
     *
     * @return the URL
     */
    public String getUrl() {
        return info.name;
    }

    private final ServiceEntry info;
}
