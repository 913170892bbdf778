/*
 * BundleListener that hands every message, with its name and Bundle unchanged, to the server's
 * dispatchRcsMessage.
 */
package unnamed;

import android.os.Bundle;

class ForwardBundleListener implements BundleListener
{
    final VncServerImpl server;

    @Override
    public void onBundle(String s, Bundle bundle)
    {
        server.dispatchRcsMessage(s, bundle);
    }

    ForwardBundleListener(VncServerImpl server)
    {
        this.server = server;
    }
}
