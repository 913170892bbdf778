/*
 * Relay TCP connection that counts as available only after the base check passes and a
 * ProtocolHandshake with the stored id and secret completes over the connection's streams.
 */
package unnamed;

import java.io.IOException;

class DataRelayConnection extends TcpConnectionBase implements Transport  {
	byte[] id;
	byte[] secret;
	final DataRelayBearer bearer;
	DataRelayConnection(DataRelayBearer bearer,String host,int port,byte[] id,byte[] secret){
		super(bearer, host, port);
		this.bearer = bearer;
		this.id = id;
		this.secret = secret;
	}
	
	@Override
	public boolean isAvailable() throws ProtocolException2 {
		boolean available = super.isAvailable();
		if (!available) return false;

		try {
			// A handshake IOException reports the connection as unavailable instead of
			// propagating.
			new ProtocolHandshake(connection.getInputStream(), connection.getOutputStream(), this.id,this.secret).perform();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public void close() {
		super.close();
	}
}
