/*
 * Deferred task that reports an orientation to the frame listener's onPrimaryStatus and, when
 * switchBack is set, follows with onSecondaryStatus(1) to ask for landscape again. Any Throwable
 * from these calls, including a missing listener, is logged. The native server is unfrozen
 * afterwards in either case.
 */
package unnamed;

class OrientationNotifyTask extends LzTask
{
    final VncServerImpl server;
    final int orientation;
    final boolean switchBack;

    @Override
    public void execute()
    {
        try
        {
            server.frameListener.onPrimaryStatus(orientation);
            if (switchBack)
            {
                VncServerImpl.logger.info("Notify server app to switch back to landscape orientation");
                server.frameListener.onSecondaryStatus(1);
            }
        }
        catch (Throwable throwable)
        {
            VncServerImpl.logger.severe((new StringBuilder()).append("Failed to notify application of orientation change: ").append(throwable.toString()).toString());
        }
        server.nativeBridge.freezeServer(false);
    }

    OrientationNotifyTask(VncServerImpl server, int i, boolean flag)
    {
        super(server);
        this.server = server;
        orientation = i;
        switchBack = flag;
    }
}
