/*
 * Control surface for a VNC server: configuration, event mappings, allowed clients, listener
 * registration, start and stop, connection acceptance and state queries.
 */
package unnamed;

import java.util.List;
import java.util.Set;

public interface VncServerController {
	void setMode(int mode);

	void configure(String pacpackageName, int display, int pacid, List eventMappings);

	void setConfig(ApplicationManager config);

	void start3();

	void stop();

	void setListener(VncServerListener listener);

	void removeListener(VncServerListener listener);

	String getListeningAddress();

	void setAddress(String address);

	void reset();

	boolean tryAcceptConnection(boolean apkSigned, boolean signChecked);

	void setEventMappings(List eventMappings);

	void setAllowedClients(Set clients);

	ServerState2 getState();

	boolean isConnected();

	int getDriveMode();

	int getStatus();
}
