package com.lantarex.drabefen;

import unnamed.AllowEntry;

/**
 * Details of a service. It is an element of {@link ServiceList}.
 */
public class ServiceDescriptor {

    /**
     * Returns an instance of {@code ServiceDescriptor} given the
     * underlying {@code AllowEntry} object.
     *
     * @param item the underlying service object
     *
     */
    public ServiceDescriptor(final AllowEntry item) {
        // Wraps the entry as given, with no copy.
        this.descriptor = item;
    }

    /**
     * Service information
     *
     * @param name the service identifier
     * @param commands the control specification list
     * @param url the event URL
     * @param filename the description URL
     * @param states the event specification list
     */
    public ServiceDescriptor(final String name,
                             final StringList commands,
                             final String url,
                             final String filename,
                             final StringList states) {
        // Neither list may be null here, because getItems is called on both; the lists are shared,
        // not copied.
        this.descriptor = new AllowEntry(name,
                commands.getItems(),
                url,
                filename,
                states.getItems());
    }

    /**
     * Returns the underlying SDK object.
     *
     * @return the underlying SDK object
     */
    public AllowEntry getDescriptor() {
        return descriptor;
    }


    /**
     * Returns the service identifier.
     *
     * @return the service identifier
     */
    public String getServiceId() {
        return descriptor.key;
    }

    /**
     * Returns the control specification list.
     *
     * @return the control specification list
     */
    public StringList getControlSpec() {
        // A null spec stays null; otherwise each call returns a new wrapper over the same list.
        return (descriptor.values == null) ? null : new StringList(descriptor.values);
    }

    /**
     * Returns the event URL.
     *
     * @return the event URL
     */
    public String getEventUrl() {
        return descriptor.value;
    }

    /**
     * Returns the description URL of the service.
     *
     * @return the description URL of the service
     */
    public String getDescriptionUrl() {
        return descriptor.label;
    }

    /**
     * Returns the event specification list.
     *
     * @return the event specification list
     */

    public StringList getEventSpec() {
        // Handled the same way as the control spec.
        return (descriptor.notes == null) ? null : new StringList(descriptor.notes);
    }

    private final AllowEntry descriptor;
}
