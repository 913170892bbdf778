/*
 * Deferred task that sets the server's serverState to 50 and only then calls
 * asyncCallbacks.onCommand with the stored ClientState, so the callback sees the new state.
 */
package unnamed;

class ApplyEkTask extends LzTask
{
    final VncServerImpl server;
    final ClientState clientState;

    @Override
    public void execute()
    {
        server.serverState = 50;
        server.asyncCallbacks.onCommand(clientState);
    }

    ApplyEkTask(VncServerImpl server, ClientState clientstate)
    {
        super(server);
        this.server = server;
        clientState = clientstate;
    }
}
