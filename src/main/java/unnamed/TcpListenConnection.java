package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.logging.Level;

/**
 * Connection of the TCP listen bearer: isAvailable() listens on the port and blocks until one
 * client is accepted or disconnect() is called.
 */
class TcpListenConnection extends SocketConnection implements Transport {

	final TcpListenBearer bearer;
	final int port;
	private ServerSocket serverSocket;

	TcpListenConnection(TcpListenBearer bearer, int port) {
		this.bearer = bearer;
		this.port = port;
	}

	@Override
	public boolean isAvailable() throws ProtocolException2 {
		ServerSocket listener;
		try {
			synchronized (this) {
				if (closed) {
					return false;
				}
				listener = new ServerSocket();
				listener.setReuseAddress(true);
				listener.bind(new InetSocketAddress(port));
				serverSocket = listener;
			}
			socket = listener.accept();
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			return true;
		} catch (IOException e) {
			TcpListenBearer.logger.log(Level.SEVERE, "Exception while accepting", e);
			return false;
		} finally {
			closeServerSocket();
		}
	}

	private synchronized void closeServerSocket() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException ignore) {
			}
			serverSocket = null;
		}
	}

	@Override
	public void disconnect() {
		closed = true;
		closeServerSocket();
		close();
	}

	@Override
	public String getName() {
		return ":" + port;
	}

	@Override
	public String getLabel() {
		return getRemoteAddress();
	}
}
