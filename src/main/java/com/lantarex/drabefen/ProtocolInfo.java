package com.lantarex.drabefen;

import unnamed.ChannelInfo;

/**
 * Value object holding protocol information: a name and three values.
 */
public class ProtocolInfo {

    /**
     * Returns an instance of {@code ProtocolInfo} that wraps an existing
     * protocol information object
     *
     * @param info the underlying protocol information object
     */
    public ProtocolInfo(final ChannelInfo info) {
        this.info = info;
    }

    /**
     * Returns a new instance of {@code ProtocolInfo}
     *
     * @param protocolHandler the protocol name
     * @param version the id
     * @param batchDuration the type
     * @param flags the flags
     */

    public ProtocolInfo(final String protocolHandler, final int version, final int batchDuration, final int flags) {
        // The parameter labels differ from the getters: version becomes id, and batchDuration
        // becomes type.
        info = new ChannelInfo(protocolHandler, version, batchDuration, flags);
    }

    /**
     * Returns the underlying SDK object.
     *
     * @return the underlying SDK object
     */
    public ChannelInfo getInfo() {
        return info;
    }

    /**
     * Returns the protocol name.
     *
     * @return the protocol name
     */
    public String getName() {
        return info.name;
    }

    /**
     * Returns the id.
     *
     * @return the id
     */
    public int getId() {
        return info.id;
    }

    /**
     * Returns the type.
     *
     * @return the type
     */
    public int getType() {
        return info.type;
    }

    /**
     * Returns the flags.
     *
     * @return the flags
     */
    public int getFlags() {
        return info.flags;
    }

    private final ChannelInfo info;
}
