/*
 * Negotiates framing with the host over the shared reader and writer. Each round claims both
 * threads, sends a hello carrying a random local nonce, then sends the device header. It then
 * reads the reply until it sees the host header (framing 1) or a full hello that echoes the local
 * nonce (framing 2). Rounds repeat until a reply is accepted or the connection closes. Framing 1
 * hands the threads to the stream adapters without setting headers. Framing 2 installs
 * hello-shaped headers on both threads and starts two timer tasks that run every second.
 */
package unnamed;

import android.os.SystemClock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Timer;
import java.util.UUID;

public class AapHandshake {
    private AapConnection connection;
    /**
     * Set once in the constructor from a random UUID and used in every hello this side builds.
     */
    private byte[] localNonce = new byte[16];

    /**
     * All zero until checkHello copies the host's nonce out of a full hello.
     */
    private byte[] remoteNonce = new byte[16];

    ReadThread reader;
    WriteThread writer;
    InputStreamAdapter input;
    OutputStreamAdapter output;
    /**
     * Starts at 0. readHello sets it to 1 for the host header or to 2 for an echoed nonce, and
     * performHandshake and shutdown branch on it.
     */
    private int framingVersion;
    private Timer timer;

    public AapHandshake(AapConnection connection, WriteThread writer, ReadThread reader) {
        this.connection = connection;
        this.reader = reader;
        this.writer = writer;

        UUID uuid = UUID.randomUUID();
        // ByteBuffer writes big-endian by default, so the UUID's two longs fill exactly the 16
        // nonce bytes.
        ByteBuffer buf = ByteBuffer.wrap(localNonce);
        buf.putLong(uuid.getMostSignificantBits());
        buf.putLong(uuid.getLeastSignificantBits());
    }

    /**
     * Builds the hello in the host's order: header, remote nonce, local nonce. This is 12 + 16 +
     * 16 = 44 bytes, and it becomes the reader's header.
     */
    private int writeLocalHello(byte[] message) {
        int size = 0;
        System.arraycopy(AapBearerProvider.v02Header, 0, message, size, AapBearerProvider.v02Header.length);
        size += AapBearerProvider.v02Header.length;
        System.arraycopy(remoteNonce, 0, message, size, remoteNonce.length);
        size += remoteNonce.length;
        System.arraycopy(localNonce, 0, message, size, localNonce.length);
        size += localNonce.length;
        return size;
    }

    /**
     * Builds the hello in this side's order: header, local nonce, then either the remote nonce or
     * 16 zero bytes. The zeroed form is used for the first hello and for the closing header.
     */
    private int writeHello(byte[] message, boolean withRemote) {
        int size = 0;
        System.arraycopy(AapBearerProvider.v02Header, 0, message, size, AapBearerProvider.v02Header.length);
        size += AapBearerProvider.v02Header.length;
        System.arraycopy(localNonce, 0, message, size, localNonce.length);
        size += localNonce.length;
        if (withRemote) {
            System.arraycopy(remoteNonce, 0, message, size, remoteNonce.length);
            size += remoteNonce.length;
        } else {
            for (int i = 0; i < remoteNonce.length; i++) {
                message[size + i] = (byte) 0;
            }
        }
        return size;
    }

    /**
     * Accumulates the reply in a 44-byte window against the round's deadline. A read that returns
     * 0 ends the round with false. The host header counts only when exactly 10 bytes have
     * accumulated. For example, a single 10-byte read equal to hostHeader sets framing 1 and
     * returns true. Once 44 bytes have arrived, checkHello decides, and the result is true only
     * for framing 2.
     */
    private boolean readHello(long timeout) throws IOException {
        byte[] buf = new byte[AapBearerProvider.v02Header.length + remoteNonce.length + localNonce.length];
        int size = 0;
        boolean hostMagic = false;
        while (!hostMagic && !connection.closed) {
            int bytesRead = reader.read(buf, size, buf.length - size, timeout);

            if (bytesRead == 0) {
                return false;
            } else {
                size += bytesRead;
                if (bytesRead < AapBearerProvider.hostHeader.length - size) {
                    throw new IOException("Failed to get host handshake, got EOF");
                }
            }
            if (matchMagic(buf, size)) {
                framingVersion = 1;
                hostMagic = true;
            } else if (checkHello(buf, size)) {
                return framingVersion == 2;
            } else {
                if (size == buf.length) {
                    System.arraycopy(buf, 1, buf, 0, buf.length -1);
                    size = size - 1;
                }
            }

        }
        return hostMagic;

    }

    /**
     * Any size other than exactly hostHeader's length fails, even when the prefix matches.
     */
    private boolean matchMagic(byte[] buf, int size) {
        if (size == AapBearerProvider.hostHeader.length) {
            for (int i = 0; i < AapBearerProvider.hostHeader.length; i++) {
                if (buf[i] != AapBearerProvider.hostHeader[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sends the 44-byte opening hello with its remote part zeroed, since the host's nonce is not
     * known yet.
     */
    private void sendHello(long timeout) throws IOException {
        byte[] hello = new byte[AapBearerProvider.v02Header.length + localNonce.length + remoteNonce.length];
        writeHello(hello, false);
        writer.write(hello, 0, hello.length, timeout);
    }

    /**
     * For any full hello, bytes 12 to 27 are stored as the host nonce, even if the result is not
     * framing 2. Framing 2 is set only when bytes 28 to 43 equal localNonce.
     */
    private boolean checkHello(byte[] buf, int size) {
        int offset = AapBearerProvider.v02Header.length;
        if (size >= offset + remoteNonce.length + localNonce.length) {
            System.arraycopy(buf, offset, remoteNonce, 0, remoteNonce.length);
            offset += remoteNonce.length;
            byte[] client = new byte[localNonce.length];
            System.arraycopy(buf, offset, client, 0, remoteNonce.length);
            if (Arrays.equals(client, localNonce)) {
                framingVersion = 2;
            }
            return true;
        }
        return false;
    }

    /**
     * Claims the writer first and then the reader. The finally blocks shut them down in reverse
     * order even when a round throws, and an IOException from a round escapes without a retry.
     */
    public void performHandshake() throws IOException, ProtocolException2 {
        boolean gotHello;
        do {
            gotHello = false;
            writer.claim();
            try {
                reader.claim();
                try {
                    if (!connection.closed) {
                        // The deadline is an absolute uptime in milliseconds, one second ahead,
                        // and both writes and the read share it. For example, an uptime of 5000
                        // gives a deadline of 6000.
                        long timeout = SystemClock.uptimeMillis() + 1000;
                        sendHello(timeout);
                        writer.write(AapBearerProvider.devHeader, 0, AapBearerProvider.devHeader.length, timeout);
                        writer.waitForBuffers();
                        gotHello = readHello(timeout);
                    }
                } finally {
                    reader.shutdown();
                }
            } finally {
                writer.shutdown();
            }
        } while (!gotHello && !connection.closed);
        // Reached only when the connection closed before any reply was accepted.
        if (!gotHello) {
            throw new IOException("Connection already closed");
        }
        switch(framingVersion) {
            case 1:
                input = new InputStreamAdapter(reader);
                output = new OutputStreamAdapter(writer);
                break;
            case 2:
                // The writer header is header, local nonce, remote nonce. The reader header is
                // header, remote nonce, local nonce, which is the order of the host's hello.
                byte[] remote = new byte[AapBearerProvider.v02Header.length + localNonce.length + remoteNonce.length];
                byte[] local = new byte[AapBearerProvider.v02Header.length + localNonce.length + remoteNonce.length];
                writeHello(remote, true);
                writeLocalHello(local);
                input = new InputStreamAdapter(reader);
                reader.setHeader(local);
                output = new OutputStreamAdapter(writer);
                writer.setHeader(remote);
                // Both tasks share one timer thread, first running after 1000 ms and then every
                // 1000 ms. KeepAliveTask2 writes zero payload bytes on each run.
                timer = new Timer();
                timer.schedule(new KeepAliveTask2(this), 1000, 1000);
                timer.schedule(new ReceiveWatchdog(this), 1000, 1000);
                break;
            default:
                throw new IOException("Unknown framing version");
        }
    }

    public InputStreamAdapter getInput() {
        return input;
    }

    public OutputStreamAdapter getOutput() {
        return output;
    }

    /**
     * Cancels the timer first, so that no keep-alive write follows the closing write or the thread
     * shutdowns.
     */
    void shutdown() throws IOException {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (framingVersion == 2) {
            byte[] hello = new byte[AapBearerProvider.v02Header.length + localNonce.length + remoteNonce.length];
            // For framing 2, the writer header is swapped for a hello with a zeroed remote nonce,
            // and zero payload bytes are written under it with a one-second deadline.
            writeHello(hello, false);
            writer.setHeader(hello);
            writer.write(new byte[0], 0, 0, SystemClock.uptimeMillis() + 1000);
        }
        reader.shutdown();
        writer.shutdown();
    }
}
