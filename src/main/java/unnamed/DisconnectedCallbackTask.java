/*
 * Plain Runnable rather than an LzTask, so it never calls removeTask. It logs and reports
 * disconnection through inputHandler.onClose and swallows a NullPointerException.
 */
package unnamed;

class DisconnectedCallbackTask implements Runnable
{
    final VncServerImpl server;

    @Override
    public void run()
    {
        VncServerImpl.logger.info("disconnectedCb");
        try
        {
            server.inputHandler.onClose(server);
        }
        catch (NullPointerException nullpointerexception)
        {
        }
    }

    DisconnectedCallbackTask(VncServerImpl server)
    {
        this.server = server;
    }
}
