/*
 * Deferred task that forwards raw bytes to inputHandler.onBytes. A NullPointerException, including
 * one from a missing input handler, is swallowed and the bytes are dropped.
 */
package unnamed;

class DispatchBytesTask extends LzTask
{
    final VncServerImpl server;
    final byte bytes[];

    @Override
    public void execute()
    {
        try
        {
            server.inputHandler.onBytes(server, bytes);
        }
        catch (NullPointerException nullpointerexception)
        {
        }
    }

    DispatchBytesTask(VncServerImpl server, byte abyte0[])
    {
        super(server);
        this.server = server;
        bytes = abyte0;
    }
}
