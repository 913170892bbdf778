package unnamed;

/**
 * Plain field record of an endpoint: host, port and retry count.
 */
public class StatusInfo {
    public String host;
    public int port;
    public int maxRetries;

    public StatusInfo(String host, int port, int maxRetries) {
        this.host = host;
        this.port = port;
        this.maxRetries = maxRetries;
    }
}
