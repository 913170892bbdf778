/*
 * Deferred task that logs and reports the connecting phase through inputHandler.onOpen. A
 * NullPointerException, including one from a missing input handler, is swallowed.
 */
package unnamed;

class ConnectingCallbackTask extends LzTask
{
    final VncServerImpl server;

    @Override
    public void execute()
    {
        VncServerImpl.logger.info("connectingCb");
        try
        {
            server.inputHandler.onOpen(server);
        }
        catch (NullPointerException nullpointerexception)
        {
        }
    }

    ConnectingCallbackTask(VncServerImpl server)
    {
        super(server);
        this.server = server;
    }
}
