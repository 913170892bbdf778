/*
 * BundleListener that acts while the server's current RcsType is RCS_VIEW. It answers the request
 * named by a fixed prefix, VncServerImpl.itemName and a trailing "s" by storing a copy of
 * registeredItems in the Bundle under "texts".
 */
package unnamed;

import android.os.Bundle;

import java.util.ArrayList;

class TextsBundleListener implements BundleListener
{
    final VncServerImpl server;

    @Override
    public void onBundle(String s, Bundle bundle)
    {
        if (server.currentRcs == RcsType.RCS_VIEW && s.equals((new StringBuilder()).append("com.lantarex.get").append(VncServerImpl.itemName).append("s").toString()))
            bundle.putStringArrayList("texts", new ArrayList(server.registeredItems));
    }

    TextsBundleListener(VncServerImpl server)
    {
        this.server = server;
    }
}
