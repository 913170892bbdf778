/*
 * Supplies the constant identity strings that the provider reports through getServerInfo. A new
 * instance is built on every such call and holds the provider that made it.
 */
package unnamed;

/**
 * Fixed name, full name, description and version strings for this bearer.
 */
class AapBearerInfo implements ServerInfo2 {

    final AapBearerProvider owner;

    AapBearerInfo(AapBearerProvider owner) {
        this.owner = owner;
    }

    @Override
    public String getName() {
        return "AAP";
    }

    @Override
    public String getFullName() {
        return "VNC AAP bearer";
    }

    @Override
    public String getDescription() {
        return "Uses Android Accessory Protocol to communicate with the viewer.";
    }

    @Override
    public String getVersion() {
        return "3.4.1.7656";
    }
}
