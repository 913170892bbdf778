/*
 * Adapts a connection's client socket to a ReadableByteChannel. Each call reads
 * connection.clientChannel at that moment instead of keeping its own reference, so close, isOpen
 * and read always act on whichever channel the connection currently holds.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * Exposes the accepted client channel of a TcpServerConnection as a readable
 * channel.
 */
class SocketInputChannel implements ReadableByteChannel {
    final TcpServerConnection connection;

    SocketInputChannel(final TcpServerConnection c) {
        connection = c;
    }

    @Override
    public void close() throws IOException {
        connection.clientChannel.close();
    }

    @Override
    public boolean isOpen() {
        return connection.clientChannel.isOpen();
    }

    @Override
    public int read(final ByteBuffer dst) throws IOException {
        return connection.clientChannel.read(dst);
    }
}
