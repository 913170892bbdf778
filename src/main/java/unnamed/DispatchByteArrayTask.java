/*
 * Deferred task that delivers a whole byte array to a DataCallback for one session, passing offset
 * 0 and the array length, so a 5-byte array arrives as bytes 0 to 4. Nothing is caught, so
 * callback exceptions propagate to whoever runs the task.
 */
package unnamed;

class DispatchByteArrayTask extends LzTask
{
    final VncServerImpl server;
    final DataCallback callback;
    final SessionInfo session;
    final byte bytes[];

    @Override
    public void execute()
    {
        callback.onData(server, session, bytes, 0, bytes.length);
    }

    DispatchByteArrayTask(VncServerImpl server, DataCallback datacallback, SessionInfo sessioninfo, byte abyte0[])
    {
        super(server);
        this.server = server;
        callback = datacallback;
        session = sessioninfo;
        bytes = abyte0;
    }
}
