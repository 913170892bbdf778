package unnamed;

import android.content.Context;

import java.util.logging.Logger;

/**
 * <p>Bearer that listens for incoming TCP connections.
 */
public class TcpListenBearer extends BearerBase implements ServerSession {

	@Override
	public ServerInfo2 getServerInfo() {
		return new TcpListenBearerInfo(this);
	}
	
	static final Logger logger = Logger.getLogger("com.lantarex.bearer.tcpin");

	
	public TcpListenBearer(Context appContext) {
		super(appContext);
	}
	
	/**
	 * Holds the port of the latest listenOn call; a later call overwrites it for this bearer.
	 */
	int port; // The TCP port set to listen on.

	public Transport listenOn(int port) {
		this.port = port;
		return new TcpListenConnection(this, port);
	}

	@Override
	public Transport openSession(CommandParser params, BearerCallback callback) {
		// The callback is not used; only the port from params decides what is opened.
		return listenOn(readPort(params));
	}
}
