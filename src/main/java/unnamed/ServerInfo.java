/*
 * Immutable server address with a flag saying whether the connection is secure.
 */
package unnamed;

public class ServerInfo {
    public final String address;
    public final boolean secure;

    public ServerInfo(String address, boolean secure) {
        this.address = address;
        this.secure = secure;
    }
}
