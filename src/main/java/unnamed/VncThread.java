package unnamed;

import java.util.logging.Logger;

/**
 * Custom thread class that allows a "stop" flag to be set. A thread's owner
 * object must also be provided; in the event of a VNC error then the owner
 * will be notified.
 */
abstract class VncThread extends Thread
{

    /** The running. */
    private boolean running;

    /** The logger. */
    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");

    /** The owner. */
    protected ServerThread owner;

    /**
     * Handle error.
     * 
     * @param vncexception
     *            the exception
     */
    private void handleError(ProtocolException2 vncexception)
    {
        // Only a running thread reports. Code 43 is dropped if the owner already has an error; if
        // owner is null and the code is not 43, owner.onError throws a NullPointerException.
        if (running && (owner != null && owner.getError() == null || vncexception.code != 43))
            owner.onError(vncexception);
    }

    /**
     * Instantiates a new vnc thread.
     * 
     * @param serverthread
     *            the serverthread
     */
    VncThread(ServerThread serverthread)
    {
        running = true;
        owner = serverthread;
    }

    /**
     * Stop and join.
     * 
     * @param x
     *            the maximum milliseconds to wait for the join
     */
    public void stopAndJoin(int x)
    {
        stopRunning();
        try
        {
            // Waits at most x ms; a thread that is still busy keeps running afterwards.
            join(x);
        }
        catch (InterruptedException exc)
        {
            logger.info((new StringBuilder()).append("VncThread ").append(getClass().getName()).append(": join was interrupted").toString());
        }
    }

    /**
     * Checks if is running.
     * 
     * @return true if the thread is running, false otherwise
     */
    protected synchronized boolean isRunning()
    {
        // interrupted() clears the interrupt status of the calling thread as it reads it.
        return running && !interrupted();
    }

    /**
     * Stop running.
     */
    public synchronized void stopRunning()
    {
        running = false;
        // Wakes waiters such as takeNext, and the interrupt breaks blocking calls.
        notifyAll(); 
        interrupt();
    }

    /**
     * Stop and wait.
     */
    public void stopAndWait()
    {
        stopRunning();
        try
        {
            join();
        }
        catch (InterruptedException exc)
        {
            logger.info((new StringBuilder()).append("VncThread ").append(getClass().getName()).append(": join was interrupted").toString());
        }
    }

    protected abstract void execute()
        throws ProtocolException2;

    /**
     * Stops the thread; subclasses release their resources first.
     */
    public void shutdown()
    {
        stopRunning();
        quitLooper();
    }

    /**
     * Quits the thread's looper, for subclasses that run one.
     */
    public void quitLooper()
    {
    }

    @Override
    public void run()
    {
        try
        {
            execute();
            // Reached only when execute returns without throwing.
            owner.signalStop();
        }
        catch (ProtocolException2 exc)
        {
            handleError(exc);
        }
    }
}
