/*
 * Deferred task that decodes two byte arrays into strings with the platform default charset and
 * passes them to inputHandler.onPair. If a NullPointerException occurs, including from a missing
 * input handler or a null array, it calls nativeBridge.acceptAuth(false) instead.
 */
package unnamed;

class DispatchKeysTask extends LzTask
{
    final VncServerImpl server;
    final byte keyBytes[];
    final byte valueBytes[];

    @Override
    public void execute()
    {
        try
        {
            server.inputHandler.onPair(server, new String(keyBytes), new String(valueBytes));
        }
        catch (NullPointerException nullpointerexception)
        {
            server.nativeBridge.acceptAuth(false);
        }
    }

    DispatchKeysTask(VncServerImpl server, byte abyte0[], byte abyte1[])
    {
        super(server);
        this.server = server;
        keyBytes = abyte0;
        valueBytes = abyte1;
    }
}
