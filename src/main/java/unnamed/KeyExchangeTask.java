/*
 * Deferred task that logs the local and remote keys, each formatted by the server's formatSerial,
 * then hands both keys to inputHandler.onKeyed. If that call throws a NullPointerException, such
 * as when no handler is set, the remote key is rejected through
 * nativeBridge.acceptRemoteKey(false).
 */
package unnamed;

class KeyExchangeTask extends LzTask
{
    final VncServerImpl server;
    final byte remoteKey[];
    final byte sessionKey[];

    @Override
    public void execute()
    {
        String s = server.formatSerial(remoteKey);
        String s1 = server.formatSerial(server.getServerKey());
        VncServerImpl.logger.info((new StringBuilder()).append("Local key: ").append(s1).append(" Remote key: ").append(s).toString());
        try
        {
            // The constructor takes the remote key first, but onKeyed receives the session key
            // first.
            server.inputHandler.onKeyed(server, sessionKey, remoteKey);
        }
        catch (NullPointerException nullpointerexception)
        {
            server.nativeBridge.acceptRemoteKey(false);
        }
    }

    KeyExchangeTask(VncServerImpl server, byte abyte0[], byte abyte1[])
    {
        super(server);
        this.server = server;
        remoteKey = abyte0;
        sessionKey = abyte1;
    }
}
