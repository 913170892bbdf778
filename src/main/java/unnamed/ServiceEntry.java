/*
 * Immutable pairing of a port number with a service name.
 */
package unnamed;

public class ServiceEntry {
    public final int port;
    public final String name;

    public ServiceEntry(int port, String name) {
        this.port = port;
        this.name = name;
    }
}
