package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A transport over an outgoing TCP connection to host:port, made when isAvailable is asked.
 * A bad port or a null host throws IllegalArgumentException from the constructor.
 */
abstract class TcpConnectionBase implements Transport {
	final BearerBase owner;
	final InetSocketAddress address;
	protected Socket connection;

	TcpConnectionBase(BearerBase owner, String host, int port) {
		this.owner = owner;
		this.address = InetSocketAddress.createUnresolved(host, port);
	}

	@Override
	public boolean isAvailable() throws ProtocolException2 {
		try {
			connection = new Socket(address.getHostString(), address.getPort());
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException ignore) {
			}
		}
	}

	@Override
	public void disconnect() {
		close();
	}

	@Override
	public InputStream getInputStream() {
		try {
			return connection.getInputStream();
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public OutputStream getOutputStream() {
		try {
			return connection.getOutputStream();
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public String getName() {
		return address.getHostString() + ":" + address.getPort();
	}

	@Override
	public String getLabel() {
		return connection != null ? connection.getInetAddress().getHostAddress() : null;
	}
}
