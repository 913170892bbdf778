/*
 * KeyguardListener that resets the server on every keyguard change and ignores the new state
 * value. A ProtocolException2 from the reset is logged as severe rather than passed to the caller.
 */
package unnamed;

import java.util.logging.Level;

class ContextChangeListener implements KeyguardListener
{
    final VncServerImpl server;

    @Override
    public void onKeyguardChanged(boolean flag)
    {
        try
        {
            server.reset();
        }
        catch (ProtocolException2 vncexception)
        {
            VncServerImpl.logger.log(Level.SEVERE, "Failed to notify of kgv change", vncexception);
        }
    }

    ContextChangeListener(VncServerImpl server)
    {
        this.server = server;
    }
}
