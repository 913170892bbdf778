/*
 * Deferred task that hands the stored AudioBlockingEvent to asyncCallbacks.onFrame, after the
 * LzTask base has called the server's removeTask on it.
 */
package unnamed;

class ApplyEeTask extends LzTask
{
    final VncServerImpl server;
    final AudioBlockingEvent event;

    @Override
    public void execute()
    {
        server.asyncCallbacks.onFrame(event);
    }

    ApplyEeTask(VncServerImpl server, AudioBlockingEvent audioblockingevent)
    {
        super(server);
        this.server = server;
        event = audioblockingevent;
    }
}
