package unnamed;

import android.graphics.Rect;

import com.lantarex.vncserver.android.implementation.KeyInputHandler;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

/**
 * The thread of one VNC session over a bearer's transport: reports the bearer listening, waits for
 * a client, then runs the native session loop with the connection's streams pumped in (ReadPump)
 * and out (WritePump) until the session ends, and reports how it ended to the server.
 */
class ServerThread extends Thread implements ByteBufferListener
{
    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");
    private final VncServerImpl server;
    private final Transport transport;
    private ReadPump readPump;
    private WritePump writePump;
    private FramebufferThread framebufferThread;
    private InputThread inputThread;
    /** The first error of the session; later ones are dropped. */
    private ProtocolException2 error;
    /** Set when the server ends the session itself, so its end is not reported as an error. */
    private boolean stopping;

    ServerThread(VncServerImpl server, Transport transport)
    {
        super("ServerThread");
        this.server = server;
        this.transport = transport;
    }

    @Override
    public void run()
    {
        try
        {
            server.onListening(transport.getName());
            if (!transport.isAvailable())
            {
                // Not accepted: either the server stopped listening, or the bearer failed.
                if (!isStopping())
                    recordError(new ProtocolException2(102));
                return;
            }
            if (isStopping())
                return;
            server.onClientConnected(transport.getLabel());
            synchronized (this)
            {
                readPump = new ReadPump(this, transport.getInputStream());
                writePump = new WritePump(this, transport.getOutputStream());
            }
            server.nativeBridge.setListener(this);
            server.nativeBridge.markConnected();
            readPump.start();
            writePump.start();
            if (server.remoteControl != null)
            {
                inputThread = new InputThread(this);
                inputThread.start();
                server.nativeBridge.setInputHandler(new KeyInputHandler(inputThread.getHandler(), server.remoteControl, true));
                framebufferThread = new FramebufferThread(this);
                framebufferThread.start();
            }
            server.nativeBridge.handleConnection();
        }
        catch (ProtocolException2 protocolexception)
        {
            recordError(protocolexception);
        }
        finally
        {
            if (framebufferThread != null)
                framebufferThread.shutdown();
            server.nativeBridge.setInputHandler(null);
            if (inputThread != null)
                inputThread.shutdown();
            if (readPump != null)
                readPump.stopRunning();
            if (writePump != null)
                writePump.stopAndJoin(1000);
            server.nativeBridge.removeListener(this);
            server.nativeBridge.restart();
            transport.disconnect();
            server.onSessionEnded(this, isStopping() ? null : getError());
        }
    }

    private synchronized boolean isStopping()
    {
        return stopping;
    }

    /**
     * Ends the session from the server's side. A graceful end lets the native loop finish and
     * flush; otherwise the connection is closed at once.
     */
    void disconnect(boolean graceful)
    {
        synchronized (this)
        {
            stopping = true;
        }
        server.nativeBridge.disconnect();
        if (!graceful || readPump == null)
            transport.disconnect();
    }

    synchronized ProtocolException2 getError()
    {
        return error;
    }

    synchronized void recordError(ProtocolException2 protocolexception)
    {
        if (error == null)
            error = protocolexception;
    }

    /** An error from one of the session's threads ends the session. */
    void onError(ProtocolException2 protocolexception)
    {
        logger.info("Session error: " + protocolexception.getMessage());
        recordError(protocolexception);
        notifyStop();
    }

    /** A pump has ended, so the connection is gone. */
    void signalStop()
    {
        notifyStop();
    }

    /** Ends the native session loop. */
    void notifyStop()
    {
        server.nativeBridge.disconnect();
    }

    /** Wakes the native session loop so it sees the new state. */
    void notifyStart()
    {
        synchronized (server.nativeBridge)
        {
            server.nativeBridge.notifyAll();
        }
    }

    /** Data read from the connection goes to the core. */
    void pushBuffer(ByteBuffer bytebuffer)
    {
        server.nativeBridge.addInputBuffer(bytebuffer);
    }

    /** A written buffer goes back to the core for more output. */
    void pullBuffer(ByteBuffer bytebuffer)
    {
        server.nativeBridge.addOutputBuffer(bytebuffer);
    }

    @Override
    public void onDataReceived(ByteBuffer bytebuffer)
    {
        readPump.recycleBuffer(bytebuffer);
    }

    @Override
    public void onDataSent(ByteBuffer bytebuffer)
    {
        writePump.pushBuffer(bytebuffer);
    }

    void setQuality(int quality)
    {
        server.nativeBridge.setRateLimit(quality);
    }

    Object getLock()
    {
        return server.nativeBridge;
    }

    VncServerImpl getHost()
    {
        return server;
    }

    void setTime(long millis)
    {
        server.nativeBridge.waitMillis(millis);
    }

    void setFlags(boolean checkUpdates, boolean checkInput)
    {
        server.nativeBridge.waitForIdle(checkUpdates, checkInput);
    }

    void setPaused(boolean paused)
    {
        server.nativeBridge.setSuspended(paused);
    }

    void setInputEnabled(boolean blank)
    {
        server.nativeBridge.setAcceptingUpdates(blank);
    }

    void notifyIdle()
    {
        server.nativeBridge.lockInput();
    }

    void notifyReady()
    {
        server.nativeBridge.unlockInput();
    }

    void setRegion(Rect rect)
    {
        server.nativeBridge.addDirtyRect(new Rect(rect));
    }
}
