package unnamed;

/**
 * Information about the server.
 */
public interface ServerInfo2 {
    /**
     * @return Product Name
     */
    String getProductName();

    /**
     * @return Version
     */
    String getVersion();

    /**
     * @return Server Vendor
     */
    String getVendor();

    /**
     * @return Build ID
     */
    String getBuildId();
}
