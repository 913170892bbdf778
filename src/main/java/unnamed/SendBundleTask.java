/*
 * Deferred task that, after removing itself from the server, passes a message name and Bundle to
 * the server's broadcastSink.onMessage.
 */
package unnamed;

import android.os.Bundle;

class SendBundleTask extends LzTask
{
    final VncServerImpl server;
    final String name;
    final Bundle bundle;

    @Override
    public void execute()
    {
        server.broadcastSink.onMessage(name, bundle);
    }

    SendBundleTask(VncServerImpl server, String s, Bundle bundle1)
    {
        super(server);
        this.server = server;
        name = s;
        bundle = bundle1;
    }
}
