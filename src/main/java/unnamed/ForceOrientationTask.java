/*
 * Deferred task that computes a forced orientation value from two ints and the server's last
 * display orientation, and notifies the frame listener only when that value differs. The
 * comparison runs under the nativeBridge lock. A missing frame listener is reported as
 * ProtocolException2 code 60, and any Throwable as code 102 wrapping the cause. Both go first to
 * handleVncException and then to the current client session, if there is one.
 */
package unnamed;

class ForceOrientationTask extends LzTask
{
    final VncServerImpl server;
    final int first;
    final int second;

    private void reportError(ProtocolException2 vncexception)
    {
        ServerThread serverthread;
        synchronized (server.nativeBridge)
        {
            // The session is read under the nativeBridge lock and used outside it; a null session
            // only skips the onError call.
            serverthread = server.clientSession;
        }
        server.handleVncException(vncexception);
        if (serverthread != null)
            serverthread.onError(vncexception);
    }

    @Override
    public void execute()
    {
        int i = 1;
        try
        {
            // bit 0 is set when the first value exceeds the second, other bits are kept
            int k = (first > second ? i : 0) | (server.lastDisplayOrientation & -2);
            synchronized (server.nativeBridge)
            {
                // Example: with first 800, second 480 and last orientation 6, k is 1 | 6 = 7 and
                // the listener is told; with first not above second, k is 0 | 6 = 6, which
                // matches, so the task returns.
                if (k == server.lastDisplayOrientation)
                    return;
            }
            if (server.frameListener == null)
            {
                VncServerImpl.logger.severe("Need to force an orientation, but no way to notify application.");
                reportError(new ProtocolException2(60));
            }
            else
            {
                server.frameListener.onSecondaryStatus(k);
            }
        }
        catch (Throwable throwable)
        {
            reportError(new ProtocolException2(102, throwable));
        }
    }

    ForceOrientationTask(VncServerImpl server, int i, int j)
    {
        super(server);
        this.server = server;
        first = i;
        second = j;
    }
}
