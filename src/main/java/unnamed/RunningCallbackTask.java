/*
 * Deferred task that logs and reports the running state through inputHandler.onIdle. A
 * NullPointerException, including one from a missing input handler, is swallowed.
 */
package unnamed;

class RunningCallbackTask extends LzTask
{
    final VncServerImpl server;

    @Override
    public void execute()
    {
        VncServerImpl.logger.info("runningCb");
        try
        {
            server.inputHandler.onIdle(server);
        }
        catch (NullPointerException nullpointerexception)
        {
        }
    }

    RunningCallbackTask(VncServerImpl server)
    {
        super(server);
        this.server = server;
    }
}
