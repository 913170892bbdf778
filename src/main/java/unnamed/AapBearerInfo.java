package unnamed;

/**
 * Fixed product, version, vendor and build strings for this bearer.
 */
class AapBearerInfo implements ServerInfo2 {

    final AapBearerProvider owner;

    AapBearerInfo(AapBearerProvider owner) {
        this.owner = owner;
    }

    @Override
    public String getProductName() {
        return "AAP";
    }

    @Override
    public String getVersion() {
        return "VNC AAP bearer";
    }

    @Override
    public String getVendor() {
        return "Uses Android Accessory Protocol to communicate with the viewer.";
    }

    @Override
    public String getBuildId() {
        return "3.4.1.7656";
    }
}
