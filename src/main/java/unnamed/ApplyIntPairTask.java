/*
 * Deferred task that marks event mapping as begun in the server's ApiCallTracker before passing
 * two ints to asyncCallbacks.onSize, so a later endEventMapping finds the bit set.
 */
package unnamed;

class ApplyIntPairTask extends LzTask
{
    final VncServerImpl server;
    final int first;
    final int second;

    @Override
    public void execute()
    {
        server.apiCallTracker.beginEventMapping();
        server.asyncCallbacks.onSize(first, second);
    }

    ApplyIntPairTask(VncServerImpl server, int i, int j)
    {
        super(server);
        this.server = server;
        first = i;
        second = j;
    }
}
