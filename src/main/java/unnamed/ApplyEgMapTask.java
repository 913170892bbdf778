/*
 * Deferred task that passes a stored ExtendedRecord and its Map to the server's
 * asyncCallbacks.onMap; the LzTask base calls the server's removeTask on it before execute runs.
 */
package unnamed;

import java.util.Map;

class ApplyEgMapTask extends LzTask
{
    final VncServerImpl server;
    final ExtendedRecord record;
    final Map mapping;

    @Override
    public void execute()
    {
        server.asyncCallbacks.onMap(record, mapping);
    }

    ApplyEgMapTask(VncServerImpl server, ExtendedRecord extendedrecord, Map map)
    {
        super(server);
        this.server = server;
        record = extendedrecord;
        mapping = map;
    }
}
