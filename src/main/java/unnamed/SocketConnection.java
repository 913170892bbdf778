/*
 * Holds a socket and its two streams for subclasses to set; close marks the connection closed,
 * then closes input, output and socket in that order, ignores IOExceptions, and nulls each field
 * so a repeated close skips it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

abstract class SocketConnection {

	protected Socket socket;
	protected volatile boolean closed;
	protected InputStream inputStream;
	protected OutputStream outputStream;

	public void close() {
		closed = true;

		if (inputStream != null) {
			try {
				inputStream.close();
			}
			catch (IOException ignore) {
			} finally {
				inputStream = null;
			}
		}
		if (outputStream != null) {
			try {
				outputStream.close();
			}
			catch (IOException ignore) {
			} finally {
				outputStream = null;
			}
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignore) {
			} finally {
				socket = null;
			}
		}
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public String getLocalName() {
		return null;
	}

	public String getRemoteAddress() {
		// Returns null once close has cleared the socket.
		return socket != null ? socket.getInetAddress().getHostAddress() : null;
	}
}
