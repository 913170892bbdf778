/*
 * Tracks per-app blocking notifications and orientation requests during one session, and tells a
 * single listener what changed. Each accepted notification raises outstandingCount and is later
 * reported through onBlockingHandled. This happens at once, or when its app state is removed by
 * timeout, reset or release, when a requested orientation is applied, or when a newer orientation
 * request replaces it. Shared state changes under the manager's lock, and listener calls are
 * mostly made afterwards from lists collected inside it. startSession must come first: before it
 * and after endSession, notifications are dropped and handled reports are suppressed.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.util.SparseArray;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class handles app blocking/unblocking behaviour. It also handles orientation changes
 * and blocks during orientation changes.
 */
public class BlockingManager
{
    static final Logger LOG = Logger.getLogger("com.lantarex.sample.vncservice");
    /**
     * The latest orientation request (reason bit 0x400), held until the orientation is applied or
     * a newer request replaces it.
     */
    private FramebufferBlockingNotification pendingNotification;
    /**
     * Package-visible so OrientationTimeoutTask can clear it when it fires.
     */
    Runnable pendingTimeout;
    private BlockingListener listener;
    private final Context context;
    final Handler handler;
    private final SessionProvider focusSource;
    /**
     * Last orientation given to setCurrentOrientation; -1 before any.
     */
    int currentOrientation;
    private final SparseArray blockStates;
    /**
     * Volatile because notifyBlockingHandled reads it before taking the lock.
     */
    private volatile boolean sessionActive;
    /**
     * Set when a 0x400 request needs an orientation change. While it is set, applying the
     * orientation also reports every app-state notification handled.
     */
    private boolean orientationLocked;
    /**
     * Accepted notifications not yet reported handled; no report reaches the listener while it is
     * zero.
     */
    private int outstandingCount;
    int requestedOrientation;
    /**
     * The orientation that 0x400 requests ask for, stored by startSession.
     */
    private int defaultOrientation;
    /**
     * Reason of the last accepted notification; volatile so getLastFlags reads it without the
     * lock.
     */
    private volatile int lastFlags;

    public BlockingManager(final Context context, final Handler handler, final SessionProvider source) {
        this.blockStates = new SparseArray();
        this.pendingNotification = null;
        this.listener = null;
        this.currentOrientation = -1;
        this.sessionActive = false;
        this.orientationLocked = false;
        this.outstandingCount = 0;
        this.requestedOrientation = -1;
        this.lastFlags = 0;
        this.context = context;
        this.handler = handler;
        this.focusSource = source;
    }

    /**
     * Decrements the count under the lock and calls the listener after the lock is released.
     * Nothing happens while no session is active, and at a count of zero or less the listener is
     * not called.
     */
    private void notifyBlockingHandled(final FramebufferBlockingNotification notification) {
        if (this.sessionActive) {
            synchronized (this) {
                // Clearing it here keeps setCurrentOrientation from reporting the same request
                // again.
                if (notification == this.pendingNotification) {
                    this.pendingNotification = null;
                }
                if (this.outstandingCount <= 0) {
                    if (DrabeFenServerDebug.DBG) {
                        BlockingManager.LOG.warning("Trying to report blocking handled when there are no outstanding notifications. Ignoring.");
                    }
                    return;
                }
                --this.outstandingCount;
            }
            // Reads the listener once, so a concurrent removeListener cannot null it between the
            // check and the call.
            final BlockingListener listener = this.listener;
            if (listener != null) {
                listener.onBlockingHandled(notification);
            }
        }
    }

    private void notifyBlockingAdded(final FramebufferBlockingNotification notification, final Rect rect) {
        final BlockingListener listener = this.listener;
        if (listener != null) {
            listener.onBlockingAdded(notification, rect);
        }
    }

    private void notifyAppsUnblocked(final int[] array) {
        final BlockingListener listener = this.listener;
        if (listener != null) {
            for (int length = array.length, i = 0; i < length; ++i) {
                listener.onAppUnblocked(array[i]);
            }
        }
    }

    /**
     * An empty region contains nothing, not even an empty rect, and an empty rect lies inside any
     * non-empty region. A complex region is tested by adding rect to a copy: if the union equals
     * the original, rect was already covered. For example, region 0,0,100,100 is a single
     * rectangle, so rect 10,10,20,20 takes the quickContains path and gives true.
     */
    static final boolean regionContains(final Region region, final Rect rect) {
        boolean equal;
        if (region.isEmpty()) {
            equal = false;
        }
        else if (rect.isEmpty()) {
            equal = true;
        }
        else if (region.isRect()) {
            equal = region.quickContains(rect);
        }
        else {
            final Region region2 = new Region(region);
            region2.union(rect);
            equal = region2.equals((Object)region);
        }
        return equal;
    }

    private void notifyAppStateChanged(final int appId) {
        final BlockingListener listener = this.listener;
        if (listener != null) {
            listener.onAppStateChanged(appId);
        }
    }

    private void notifyOrientationChanged(final int orientation) {
        final BlockingListener listener = this.listener;
        if (listener != null) {
            listener.onOrientationChanged(orientation);
        }
    }

    private AppBlockState getOrCreateState(final int appId) {
        synchronized (this) {
            AppBlockState value = (AppBlockState)this.blockStates.get(appId);
            if (value == null) {
                value = new AppBlockState(this, appId);
                this.blockStates.put(appId, (Object)value);
            }
            return value;
        }
    }

    final void notifyFocusChanged() {
        final BlockingListener listener = this.listener;
        if (listener != null) {
            listener.onFocusChanged();
        }
    }

    /**
     * True when no orientation is requested (-1) or it is already current. Otherwise locking needs
     * a session whose display id has bit 0 clear and an activity the package manager can find;
     * requested values other than 0 or 1 give false.
     */
    private boolean canLockOrientation(final int orientation) {
        boolean canLock = false;
        if (orientation != -1 && orientation != this.currentOrientation) {
            final WindowInfo session = this.focusSource.getSession();
            if (session != null && (session.getDisplayId() & 0x1) == 0) {
                final PackageManager packageManager = this.context.getPackageManager();
                final ActivityInfo info;
                try {
                    info = packageManager.getActivityInfo(session.getComponent(), 0);
                }
                catch (PackageManager.NameNotFoundException ex) {
                    if (DrabeFenServerDebug.DBG) {
                        BlockingManager.LOG.log(Level.INFO, "Couldn't find if lock possible", (Throwable)ex);
                    }
                    return canLock;
                }
                // An activity fixed to the opposite orientation cannot be locked
                switch (orientation) {
                    // Requested value 0 is refused for ActivityInfo screenOrientation 1, 9 or 7
                    // (portrait, reverse portrait, sensor portrait); value 1 is refused for 0, 8
                    // or 6.
                    case 0: {
                        canLock = !(info.screenOrientation == 1 || info.screenOrientation == 9 || info.screenOrientation == 7);
                        break;
                    }
                    case 1: {
                        canLock = !(info.screenOrientation == 0 || info.screenOrientation == 8 || info.screenOrientation == 6);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        else {
            canLock = true;
        }
        return canLock;
    }

    /**
     * Removes any earlier orientation timeout and records the request. Unless the request is -1, a
     * new OrientationTimeoutTask is posted for 1500 ms later; a -1 request only cancels.
     */
    private synchronized void scheduleTimeout(final int requestedOrientation) {
        final Runnable pendingTimeout = new OrientationTimeoutTask(this);
        if (this.pendingTimeout != null) {
            this.handler.removeCallbacks(this.pendingTimeout);
        }
        this.requestedOrientation = requestedOrientation;
        if (requestedOrientation != -1) {
            this.handler.postDelayed(pendingTimeout, 1500L);
            this.pendingTimeout = pendingTimeout;
        }
    }

    /**
     * Cancels every app timeout, empties the map and returns the ids that had a state, for
     * onAppUnblocked. Held notifications are reported handled only while the session is active.
     * Both callers hold the manager lock, so those reports run under it.
     */
    private int[] clearAllStates() {
        final List list = new ArrayList();
        int[] array;
        synchronized (this) {
            array = new int[this.blockStates.size()];
            for (int i = 0; i < array.length; ++i) {
                final AppBlockState appBlockState = (AppBlockState)this.blockStates.valueAt(i);
                array[i] = appBlockState.appId;
                appBlockState.cancelTimeout();
                if (this.sessionActive) {
                    list.addAll(appBlockState.getNotifications());
                }
            }
            this.blockStates.clear();
        }
        for (int j = 0; j < list.size(); ++j) {
            this.notifyBlockingHandled((FramebufferBlockingNotification) list.get(j));
        }
        return array;
    }

    private synchronized void cancelTimeout() {
        // Drops the orientation timeout when no orientation is requested, or when the requested
        // one is now current. For example, with 0 requested, a current value of 0 removes it,
        // while 1 leaves it to fire and raise a focus change.
        if (this.requestedOrientation == -1 || (this.currentOrientation == this.requestedOrientation && this.pendingTimeout != null)) {
            this.handler.removeCallbacks(this.pendingTimeout);
            this.pendingTimeout = null;
        }
    }

    /**
     * Marks the session inactive before clearing, so clearAllStates reports nothing handled. Every
     * app that had a state then gets onAppUnblocked after the lock is released.
     */
    public void endSession() {
        final int[] clearAllStates;
        synchronized (this) {
            this.sessionActive = false;
            this.orientationLocked = false;
            if (this.outstandingCount > 0 && DrabeFenServerDebug.DBG) {
                BlockingManager.LOG.warning("Finishing session with outstanding blocking notifications.");
            }
            this.outstandingCount = 0;
            clearAllStates = this.clearAllStates();
            this.pendingNotification = null;
        }
        this.notifyAppsUnblocked(clearAllStates);
    }

    /**
     * Existing app states are not cleared here; only counters, flags and the default orientation
     * are reset.
     */
    public void startSession(final int orientation) {
        synchronized (this) {
            this.defaultOrientation = orientation;
            this.sessionActive = true;
            this.orientationLocked = false;
            this.outstandingCount = 0;
            this.lastFlags = 0;
        }
    }

    /**
     * When applied is true, reports handled the pending orientation request and, if the
     * orientation was locked, every notification held in app states; the states themselves stay.
     * The orientation is stored before cancelTimeout so its comparison sees the new value.
     */
    public void setCurrentOrientation(final int orientation, final boolean applied) {
        final List list = new ArrayList();
        synchronized (this) {
            this.currentOrientation = orientation;
            if (applied) {
                if (this.orientationLocked) {
                    for (int i = 0; i < this.blockStates.size(); ++i) {
                        list.addAll(((AppBlockState)this.blockStates.valueAt(i)).getNotifications());
                    }
                }
                if (this.pendingNotification != null) {
                    list.add(this.pendingNotification);
                    this.pendingNotification = null;
                }
                this.orientationLocked = false;
            }
            this.cancelTimeout();
        }
        for (int j = 0; j < list.size(); ++j) {
            this.notifyBlockingHandled((FramebufferBlockingNotification) list.get(j));
        }
    }

    public void onBlockingNotification(final Rect rect, final FramebufferBlockingNotification framebufferBlockingNotification) {
        boolean notifyState = true;
        final int applicationUniqueId = framebufferBlockingNotification.getApplicationUniqueId();
        final List<FramebufferBlockingNotification> list = new ArrayList<FramebufferBlockingNotification>();
        int orientation;
        boolean orientationChanged;
        boolean blockingAdded;
        boolean deferHandled;
        synchronized (this) {
            // Without a session the notification is neither counted nor ever reported handled.
            if (!this.sessionActive) {
                if (DrabeFenServerDebug.DBG) {
                    BlockingManager.LOG.warning("Blocking notification received without a known connection available");
                }
                return;
            }
            this.lastFlags = framebufferBlockingNotification.getReason();
            ++this.outstandingCount;
            boolean stateChanged;
            // Bit 0x400 requests the default orientation and is deferred when the current one
            // differs. Otherwise it is still stored as pending and then reported handled at the
            // end, which clears it again. A deferred request that cannot be locked counts as a
            // state change.
            if ((framebufferBlockingNotification.getReason() & 0x400) != 0x0) {
                deferHandled = (this.currentOrientation != this.defaultOrientation);
                orientation = this.defaultOrientation;
                if (!deferHandled && DrabeFenServerDebug.DBG) {
                    BlockingManager.LOG.info("Orientation is already landscape, ignoring UI layout blocking notification");
                }
                this.orientationLocked = deferHandled;
                stateChanged = (deferHandled && !this.canLockOrientation(this.defaultOrientation));
                // The superseded request is reported handled after the lock is released.
                if (this.pendingNotification != null) {
                    list.add(this.pendingNotification);
                }
                this.pendingNotification = framebufferBlockingNotification;
                orientationChanged = deferHandled;
            }
            else {
                deferHandled = false;
                orientation = -1;
                orientationChanged = false;
                stateChanged = false;
            }
            // Any bit other than 0x400 recomputes stateChanged as "any bit outside 0x300",
            // replacing the orientation result; reason 0x100 gives false, reason 0x1 gives true.
            if ((framebufferBlockingNotification.getReason() & 0xFFFFFBFF) != 0x0) {
                stateChanged = (framebufferBlockingNotification.getReason() & 0xFFFFFCFF) != 0x0;
                // Bits in 0x3C drop the app's state and report its notifications handled; this
                // branch always announces an app state change.
                if ((framebufferBlockingNotification.getReason() & 0x3C) != 0x0) {
                    final AppBlockState appBlockState = (AppBlockState)this.blockStates.get(applicationUniqueId);
                    if (appBlockState != null) {
                        this.blockStates.remove(applicationUniqueId);
                        appBlockState.cancelTimeout();
                        list.addAll(appBlockState.getNotifications());
                    }
                    blockingAdded = false;
                    notifyState = true;
                }
                else if ((framebufferBlockingNotification.getReason() & 0x3) != 0x0) {
                    final AppBlockState orCreateState = this.getOrCreateState(applicationUniqueId);
                    blockingAdded = orCreateState.addNotification(framebufferBlockingNotification, rect);
                    if (blockingAdded) {
                        if (orCreateState.startTimeout(5000)) {
                            notifyState = stateChanged;
                            deferHandled = true;
                        }
                    }
                    else {
                        notifyState = stateChanged;
                    }
                }
                else if ((framebufferBlockingNotification.getReason() & 0x300) != 0x0) {
                    blockingAdded = this.getOrCreateState(applicationUniqueId).addNotification(framebufferBlockingNotification, rect);
                    notifyState = stateChanged;
                }
                else {
                    notifyState = stateChanged;
                    blockingAdded = false;
                }
            }
            else {
                notifyState = stateChanged;
                blockingAdded = false;
            }
        }
        // After the lock the listener hears, in order: state change, added block, orientation
        // request (with its timeout scheduled), superseded notifications, then this notification.
        if (notifyState) {
            this.notifyAppStateChanged(applicationUniqueId);
        }
        if (blockingAdded) {
            this.notifyBlockingAdded(framebufferBlockingNotification, rect);
        }
        if (orientationChanged) {
            this.notifyOrientationChanged(orientation);
            this.scheduleTimeout(orientation);
        }
        for (int i = 0; i < list.size(); ++i) {
            this.notifyBlockingHandled((FramebufferBlockingNotification) list.get(i));
        }
        if (!deferHandled) {
            this.notifyBlockingHandled(framebufferBlockingNotification);
        }
    }

    /**
     * Keeps a single listener and replaces any previous one; null is ignored, so only
     * removeListener clears it.
     */
    public void setListener(final BlockingListener blockingListener) {
        if (blockingListener != null) {
            synchronized (this) {
                this.listener = blockingListener;
            }
        }
    }

    /**
     * Clears all app states but keeps the session going. The count is then set to 1 if an
     * orientation request is still pending, else 0, overwriting any decrements made while the
     * cleared notifications were reported.
     */
    public void resetBlocking() {
        final int[] clearAllStates;
        synchronized (this) {
            clearAllStates = this.clearAllStates();
            this.outstandingCount = ((this.pendingNotification == null) ? 0 : 1);
        }
        this.notifyAppsUnblocked(clearAllStates);
    }

    /**
     * The app's timeout is cancelled even when its state is kept. A state without bits 0x3 stays;
     * a blocking one is removed, announced as changed, and its notifications are reported handled.
     */
    public void removeAppState(final int appId) {
        final List<FramebufferBlockingNotification> list = new ArrayList();
        synchronized (this) {
            final AppBlockState appBlockState = (AppBlockState)this.blockStates.get(appId);
            if (appBlockState == null) {
                return;
            }
            appBlockState.cancelTimeout();
            if (!appBlockState.isBlocking()) {
                return;
            }
            this.blockStates.remove(appId);
            list.addAll(appBlockState.getNotifications());
        }
        this.notifyAppStateChanged(appId);
        for (int i = 0; i < list.size(); ++i) {
            this.notifyBlockingHandled((FramebufferBlockingNotification) list.get(i));
        }
    }

    public void removeListener(final BlockingListener blockingListener) {
        if (blockingListener != null) {
            synchronized (this) {
                if (this.listener == blockingListener) {
                    this.listener = null;
                }
            }
        }
    }

    /**
     * Removes every blocking app state and reports its notifications handled, and does nothing
     * while no notification is outstanding; states holding only non-blocking bits stay.
     */
    public void releaseInactiveStates() {
        final List list = new ArrayList();
        synchronized (this) {
            if (this.outstandingCount <= 0) {
                return;
            }
            for (int i = 0; i < this.blockStates.size(); ++i) {
                final AppBlockState appBlockState = (AppBlockState)this.blockStates.valueAt(i);
                if (appBlockState.isBlocking()) {
                    appBlockState.cancelTimeout();
                    list.addAll(appBlockState.getNotifications());
                    // Removing shifts later entries down one index, so i is stepped back to visit
                    // the next entry.
                    this.blockStates.remove(appBlockState.appId);
                    --i;
                }
            }
        }
        for (int j = 0; j < list.size(); ++j) {
            this.notifyBlockingHandled((FramebufferBlockingNotification) list.get(j));
        }
    }

    public int getLastFlags() {
        return this.lastFlags;
    }
}
