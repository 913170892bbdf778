/*
 * Deferred task that calls a DataCallback's onReady with the server, a session and a boolean.
 * Unlike the inputHandler tasks it catches nothing, so a callback exception reaches whoever runs
 * it.
 */
package unnamed;

class DispatchEyTask extends LzTask
{
    final VncServerImpl server;
    final DataCallback callback;
    final SessionInfo session;
    final boolean flag;

    @Override
    public void execute()
    {
        callback.onReady(server, session, flag);
    }

    DispatchEyTask(VncServerImpl server, DataCallback datacallback, SessionInfo sessioninfo, boolean flag1)
    {
        super(server);
        this.server = server;
        callback = datacallback;
        session = sessioninfo;
        flag = flag1;
    }
}
