/*
 * Deferred task that opens a framebuffer block in the server's ApiCallTracker, raising its nesting
 * depth, and then passes the rectangle and blocking notification to asyncCallbacks.onRegion. Each
 * run needs one matching endFramebufferBlock before the bit clears.
 */
package unnamed;

import android.graphics.Rect;

class ApplyRectEjTask extends LzTask
{
    final VncServerImpl server;
    final Rect rect;
    final FramebufferBlockingNotification blocking;

    @Override
    public void execute()
    {
        server.apiCallTracker.beginFramebufferBlock();
        server.asyncCallbacks.onRegion(rect, blocking);
    }

    ApplyRectEjTask(VncServerImpl server, Rect rect1, FramebufferBlockingNotification framebufferblockingnotification)
    {
        super(server);
        this.server = server;
        rect = rect1;
        blocking = framebufferblockingnotification;
    }
}
