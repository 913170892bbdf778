/*
 * Read-only view of a connected peer: service, identity and firmware strings, screen width and
 * height, and channel, endpoint and security details.
 */
package unnamed;

public interface ConnectionState {
    public StatusInfo getServiceInfo();
    public String getHost();
    public String getModel();
    public String getManufacturer();
    public String getSerial();
    public String getFirmware();
    public int getScreenWidth();
    public int getScreenHeight();
    public ChannelInfo getChannelInfo();
    public ServerInfo getEndpoint();
    public SecurityInfo getSecurityInfo();
}
