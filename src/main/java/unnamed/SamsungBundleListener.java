/*
 * BundleListener that acts only when the server's current RcsType is the one tested below and the
 * message name is empty. It then asks the native bridge to handle the request and ignores a
 * ProtocolException2 from that call.
 */
package unnamed;

import android.os.Bundle;

class SamsungBundleListener implements BundleListener
{
    final VncServerImpl server;

    @Override
    public void onBundle(String s, Bundle bundle)
    {
        if (server.currentRcs == RcsType.RCS_SAMSUNG && s.isEmpty())
        {
            try
            {
                server.nativeBridge.handleSamsungRequest();
            }
            catch (ProtocolException2 vncexception)
            {
            }
        }
    }

    SamsungBundleListener(VncServerImpl server)
    {
        this.server = server;
    }
}
