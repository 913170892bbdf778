package unnamed;

import java.net.Inet4Address;

/**
 * The four addresses handed out with a DHCP lease, in the order the server reports them.
 */
public class AddressConfig {
    public final Inet4Address address;
    public final Inet4Address router;
    public final Inet4Address first;
    public final Inet4Address second;

    public AddressConfig(Inet4Address address, Inet4Address router, Inet4Address first, Inet4Address second) {
        this.address = address;
        this.router = router;
        this.first = first;
        this.second = second;
    }
}
