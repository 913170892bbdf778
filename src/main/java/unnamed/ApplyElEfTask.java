/*
 * Deferred task that forwards a display configuration and an event record to
 * asyncCallbacks.onEvent. serverState becomes 52 only when a display configuration is present; a
 * null one is still passed through but leaves the state untouched.
 */
package unnamed;

class ApplyElEfTask extends LzTask
{
    final VncServerImpl server;
    final ClientDisplayConfiguration displayConfig;
    final BaseRecord eventConfig;

    @Override
    public void execute()
    {
        if (displayConfig != null)
            server.serverState = 52;
        server.asyncCallbacks.onEvent(displayConfig, eventConfig);
    }

    ApplyElEfTask(VncServerImpl server, ClientDisplayConfiguration clientdisplayconfiguration, BaseRecord eventconfig)
    {
        super(server);
        this.server = server;
        displayConfig = clientdisplayconfiguration;
        eventConfig = eventconfig;
    }
}
