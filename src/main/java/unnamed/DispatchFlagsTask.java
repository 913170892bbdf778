/*
 * Deferred task that passes two booleans to inputHandler.onFlags. On a NullPointerException, such
 * as with no input handler set, it calls nativeBridge.provideAuth(null, null) rather than only
 * swallowing the exception as the other callback tasks do.
 */
package unnamed;

class DispatchFlagsTask extends LzTask
{
    final VncServerImpl server;
    final boolean first;
    final boolean second;

    @Override
    public void execute()
    {
        try
        {
            server.inputHandler.onFlags(server, first, second);
        }
        catch (NullPointerException nullpointerexception)
        {
            server.nativeBridge.provideAuth(null, null);
        }
    }

    DispatchFlagsTask(VncServerImpl server, boolean flag, boolean flag1)
    {
        super(server);
        this.server = server;
        first = flag;
        second = flag1;
    }
}
