/*
 * Deferred task that forwards a string to inputHandler.onText. Any NullPointerException, such as
 * from a missing input handler, is swallowed and the text is dropped.
 */
package unnamed;

class DispatchStringTask extends LzTask
{
    final VncServerImpl server;
    final String text;

    @Override
    public void execute()
    {
        try
        {
            server.inputHandler.onText(server, text);
        }
        catch (NullPointerException nullpointerexception)
        {
        }
    }

    DispatchStringTask(VncServerImpl server, String s)
    {
        super(server);
        this.server = server;
        text = s;
    }
}
