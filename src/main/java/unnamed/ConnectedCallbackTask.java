/*
 * Deferred task that logs, then reports a connection with the stored name through
 * inputHandler.onWarning. A NullPointerException, including one from a missing input handler, is
 * swallowed, so the task ends quietly.
 */
package unnamed;

class ConnectedCallbackTask extends LzTask
{
    final VncServerImpl server;
    final String name;

    @Override
    public void execute()
    {
        VncServerImpl.logger.info("connectedCb");
        try
        {
            server.inputHandler.onWarning(server, name);
        }
        catch (NullPointerException nullpointerexception)
        {
        }
    }

    ConnectedCallbackTask(VncServerImpl server, String s)
    {
        super(server);
        this.server = server;
        name = s;
    }
}
