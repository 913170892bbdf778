/*
 * Presents the shared accessory threads as one session transport. isAvailable runs a handshake
 * and, on success, exposes its framed input and output streams; disconnect tears the handshake and
 * the streams down. The closed flag is set only by disconnect. It is checked before the handshake
 * is created, before it runs and after it finishes, so a disconnect from another thread makes
 * isAvailable end with false. The lock on this guards handshake creation, the final check and
 * disconnect.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

public class AapConnection implements Transport {

    final AapBearerProvider owner;
    private AapHandshake handshake;
    private InputStreamAdapter input;
    private OutputStreamAdapter output;
    /**
     * The handshake's retry loop and read loop also poll this flag and stop once it is set.
     */
    boolean closed;
    public AapConnection(AapBearerProvider provider, AapBearerProvider owner, CommandParser input) {
        this.owner = provider;
    }

    /**
     * Returns true only when the handshake succeeded and no disconnect happened meanwhile. A call
     * on a connection that is already closed just disconnects again and returns false.
     */
    @Override
    public boolean isAvailable() throws ProtocolException2 {
        if (closed) {
            disconnect();
        } else {
            synchronized(this) {
                handshake = new AapHandshake(this, AapBearerProvider.bearerHandle, AapBearerProvider.bearerListener);
            }

            if (closed) {
                disconnect();
            } else {
                try {
                    handshake.performHandshake();
                    output = handshake.getOutput();
                    input = handshake.getInput();
                } catch (IOException e) {
                    AapBearerProvider.log.log(Level.SEVERE, "Failed to perform handshake with host", e);
                    // A failed exchange over a live writer thread disconnects and returns false. A
                    // missing or dead writer thread throws code 30 and does not disconnect.
                    if(AapBearerProvider.bearerHandle == null || !AapBearerProvider.bearerHandle.isAlive())
                    {
                        throw new ProtocolException2(30);
                    }
                    disconnect();
                    return false;

                }

                // Rechecked under the lock so that a disconnect which ran during the handshake is
                // not reported as success.
                synchronized(this) {
                    if (closed) {
                        disconnect();
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public synchronized void disconnect() {
        AapBearerProvider.log.info("Closing AAP connection");
        closed = true;
        if (handshake != null) {
            try {
                handshake.shutdown();
            } catch(IOException e) {
                AapBearerProvider.log.severe("IOException caught when attempting to close AAP bearer framer connection.");
            }
        }
        // Wakes any thread waiting on this connection's monitor once the handshake is shut down.
        notifyAll();
        try {
            if (false) {
                throw (IOException) null;
            }
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }

            // Reached only when both closes succeed. Afterwards the getters return null, and a
            // repeated disconnect skips the closes.
            input = null;
            output = null;
        } catch(IOException e) {
            AapBearerProvider.log.severe("IOException caught when attempting to close AAP bearer connection.");

        }
    }

    @Override
    public InputStream getInputStream() {
        // Null until a handshake succeeds, and null again after a disconnect that closed the
        // streams.
        return input;
    }

    @Override
    public OutputStream getOutputStream() {
        return output;
    }

    @Override
    public String getName() {
        return "USB";
    }

    @Override
    public String getLabel() {
        return "USB";
    }
}
