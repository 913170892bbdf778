/*
 * Supplies shared defaults for app entries and builds their metadata record from overridable
 * getters, so a subclass changes a metadata field by overriding the matching getter.
 */
package unnamed;

import java.util.logging.Logger;

abstract class BaseAppInfo extends AppInfo2
{
    private static final Logger LOG;
    private ConnectionInfo details;

    static {
        LOG = Logger.getLogger("com.lantarex.drabefen.vnc");
    }

    public BaseAppInfo(final AppHost appHost) {
        super(appHost);
        // getAllowList returns null until a subclass calls setDetails.
        this.details = null;
    }

    @Override
    public String getCategory() {
        return "out";
    }

    @Override
    public String getDescription() {
        return "";
    }

    public short getFlags() {
        return 0;
    }

    @Override
    public AppConfig getMetadata() {
        // Each call builds a fresh AppConfig from the current getter values.
        final AppConfig config = new AppConfig();
        config.componentName = this.getComponentName();
        config.label = this.getLabel();
        config.priority = this.getPriority();
        config.type = this.getType();
        config.flags = this.getFlags();
        return config;
    }

    @Override
    public ConnectionInfo getAllowList() {
        return this.details;
    }

    @Override
    public String getLabel() {
        return TransportNames.vncTransport;
    }

    @Override
    public boolean isCustomUi() {
        return true;
    }

    protected void setDetails(final ConnectionInfo details) {
        this.details = details;
    }
}
