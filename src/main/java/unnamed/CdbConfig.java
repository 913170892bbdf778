package unnamed;

/**
 * Settings of a CDB session: the endpoint URL and three numeric options.
 */
public class CdbConfig {
    private final String name;
    private final int port;
    private final int timeout;
    private final int flags;

    public CdbConfig(String name, int port, int timeout, int flags) {
        this.name = name;
        this.port = port;
        this.timeout = timeout;
        this.flags = flags;
    }

    public String getName() {
        return name;
    }

    public int getPort() {
        return port;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getFlags() {
        return flags;
    }
}
