/*
 * Builds outgoing relay transports: openSession reads the id and secret byte fields and the host
 * and port from the parameters, checks the field sizes, and passes them to newConnection, which
 * turns constructor argument errors into ProtocolException2 code 44.
 */
package unnamed;

import android.content.Context;

/**
 * <p>Bearer that makes outgoing TCP connections to a VNC Data Relay.
 */
public class DataRelayBearer extends BearerBase implements ServerSession {

	@Override
	public ServerInfo2 getServerInfo() {
		return new DataRelayBearerInfo(this);
	}

	public DataRelayBearer(Context appContext) {
		super(appContext);
	}
	
	public Transport newConnection(String host, int port, byte[] id, byte[] s) throws ProtocolException2 {
		try {
			return new DataRelayConnection(this,host,port,id,s);
		} catch (IllegalArgumentException e) {
			throw new ProtocolException2(44,e);
		}
	}

	@Override
	public Transport openSession(CommandParser params,BearerCallback callback){
		try {
			byte[] id = params.getBytes("id");
			byte[] secret = params.getBytes("s");
			
			// Both fields are required, and the limits are 32 bytes for the id and 60 for the
			// secret.
			if (id == null || secret == null || id.length > 32 || secret.length > 60) {
				throw new ProtocolException2(44);
			}					
			
			return newConnection(readHost(params),readPort(params),id,secret);
		} catch (Throwable t) {
			// openSession declares no checked exceptions, so the generic rethrow passes
			// ProtocolException2 and other throwables on unchanged instead of wrapping them.
			throw rethrow(t);
		}
	}

	// Rethrows any exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
