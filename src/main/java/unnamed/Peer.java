package unnamed;

import java.net.Inet4Address;

/**
 * A DHCP client known to the server: its key, its name address and its lease addresses.
 */
public class Peer {
    public final String key;
    public final Inet4Address name;
    public final AddressConfig config;

    public Peer(String key, Inet4Address name, AddressConfig config) {
        this.key = key;
        this.name = name;
        this.config = config;
    }
}
