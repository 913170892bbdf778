/*
 * Deferred task that, after removing itself from the server, calls unblockCallbacks.onReset.
 */
package unnamed;

class FlushTask extends LzTask
{
    final VncServerImpl server;

    @Override
    public void execute()
    {
        server.unblockCallbacks.onReset();
    }

    FlushTask(VncServerImpl server)
    {
        super(server);
        this.server = server;
    }
}
