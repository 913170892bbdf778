/*
 * Holds the blocking data of one app for BlockingManager: the union of its reason bits, the union
 * of its blocked rectangles, every notification received for it, and an optional timeout that
 * removes the app's state through the manager's handler. Its methods lock this object, separately
 * from the manager's lock.
 */
package unnamed;

import android.graphics.Rect;
import android.graphics.Region;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.util.ArrayList;
import java.util.List;

class AppBlockState
{
	final BlockingManager manager;
    private int flags;
    private Region region;
    private Runnable timeout;
    private List notifications;
    final int appId;
    
    AppBlockState(final BlockingManager mgr, final int id) 
    {
    	manager = mgr;
        this.flags = 0;
        this.region = new Region();
        this.timeout = null;
        this.notifications = new ArrayList();
        this.appId = id;
    }

    public synchronized boolean isBlocking() {
        // Only the two lowest reason bits count as blocking; removeAppState keeps a state that has
        // neither.
        return (this.flags & 0x3) != 0x0;
    }

    /**
     * Replaces any earlier timeout. When the handler refuses the post, the field is cleared and
     * false is returned.
     */
    public synchronized boolean startTimeout(final int delay) {
        this.cancelTimeout();
        this.timeout = new BlockTimeoutTask(this);
        boolean posted;
        if (!manager.handler.postDelayed(this.timeout, (long)delay)) {
            this.timeout = null;
            posted = false;
        }
        else {
            posted = true;
        }
        return posted;
    }

    public synchronized boolean addNotification(final FramebufferBlockingNotification framebufferBlockingNotification, final Rect rect) {
        boolean changed = false;
        if (this.appId != framebufferBlockingNotification.getApplicationUniqueId()) {
            if (DrabeFenServerDebug.DBG) {
                BlockingManager.LOG.fine(String.format("Blocking information added to the wrong application, expected %08X, received %08X. Ignoring.", new Object[] { this.appId, framebufferBlockingNotification.getApplicationUniqueId() }));
            }
        }
        else {
            this.notifications.add(framebufferBlockingNotification);
            // Reports a change only for a new reason bit or a rectangle not yet covered. For
            // example, flags 0x1 plus reason 0x2 gives 0x3 and true, while a repeated 0x1 inside
            // the region gives false; the notification is kept either way.
            if ((framebufferBlockingNotification.getReason() & ~this.flags) != 0x0 || !BlockingManager.regionContains(this.region, rect)) {
                this.flags |= framebufferBlockingNotification.getReason();
                this.region.union(rect);
                changed = true;
            }
        }
        return changed;
    }

    public synchronized void cancelTimeout() {
        if (this.timeout != null) {
            manager.handler.removeCallbacks(this.timeout);
            this.timeout = null;
        }
    }

    /**
     * Returns the live list, not a copy; callers copy it with addAll.
     */
    public List getNotifications() {
        return this.notifications;
    }
}
