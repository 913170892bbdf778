package unnamed;

import android.content.Context;

import java.io.IOException;

/**
 * Base of the VNC bearers: keeps the application context and reads the bearer parameters of a
 * VNC command.
 */
public abstract class BearerBase {

	/**
	 * Set when a listening bearer is to accept connections on the loopback address only.
	 */
	static boolean localOnly = false;

	private final Context context;

	protected BearerBase(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * The TCP port, parameter "p"; a missing or malformed value throws ProtocolException2 (44/60).
	 */
	int readPort(CommandParser params) {
		return params.getInt("p");
	}

	/**
	 * The host name or address, parameter "h"; a missing value throws ProtocolException2 (44).
	 */
	String readHost(CommandParser params) {
		return params.getParam("h");
	}

	/**
	 * Called by a connection when accepting fails with an I/O error; nothing to do by default.
	 */
	void handleAcceptException(IOException e) {
	}
}
