/*
 * Describes an outgoing client entry. It takes its label from TransportNames and builds a launch
 * URI on port 5959 from the address it is given. It reports a fixed negative priority and no
 * package. Every access check resets the host and then grants access.
 */
package unnamed;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientProfile extends AppInfo2 {

    protected final String name;

    protected String host4;

    private static final Logger logger = Logger.getLogger("ik");

    public ClientProfile(String name, AppHost host) {
        super(host);
        this.name = name;
    }

    @Override
    public String getLabel() {
        // Read on each call, so a change to TransportNames.vncTransport changes the label and the
        // launch URI.
        return TransportNames.vncTransport;
    }

    @Override
    public String buildLaunchUri(int encoding, ConnectionState connectionState, String userData,
                                 String uri) {
        host4 = uri;
        return getLabel() + "://" + host4 + ":5959";
    }

    @Override
    public boolean checkAccess(int i, ConnectionState connectionState) {
        // The host is reset before access is granted, whatever i and the state are.
        terminateClient();
        return true;
    }

    @Override
    public String getCategory() {
        return "out";
    }

    @Override
    public String getDescription() {
        return "";
    }

    public void terminateClient() {
        try {
            getHost().reset();
        } catch (Exception e) {
            // Reset failures are swallowed and are logged only when the debug flag is on.
            if (DrabeFenServerDebug.DBG_INSECURE) {
                logger.log(Level.SEVERE, "Failed to terminate client profile", e);
            }
        }
    }

    @Override
    public String getPackageName() {
        return "";
    }

    @Override
    public String getComponentName() {
        return name;
    }

    @Override
    public int getPriority() {
        return -268435455;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public AppConfig getMetadata() {
        // Only the component name, label and priority are filled in; the other fields keep
        // AppConfig's defaults.
        AppConfig appConfig = new AppConfig();
        appConfig.componentName = getComponentName();
        appConfig.label = getLabel();
        appConfig.priority = getPriority();
        return appConfig;
    }
}
