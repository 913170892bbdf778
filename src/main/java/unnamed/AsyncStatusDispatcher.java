/*
 * Relays session events to another listener on a handler thread. Each callback packs its arguments
 * into a task and posts it, so the listener runs off the caller's thread. Events are dropped while
 * handler is null, including after release. The callbacks are synchronized so a post cannot
 * interleave with release clearing the handler.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

public class AsyncStatusDispatcher implements ExtendedSessionListener {
    HandlerThread handlerThread;

    ExtendedSessionListener listener;

    Handler handler;

    @Override
    public synchronized void onSessionOpened(RtpSession s, int svc, int sub) {
        if (handler != null) {
            handler.post(new StateChangedTask(this, s, svc, sub));
        }
    }

    @Override
    public synchronized void onSessionOpenedExt(RtpSession s, int svc, int sub, int x, int y) {
        if (handler != null) {
            handler.post(new RectChangedTask(this, s, svc, sub, x, y));
        }

    }

    @Override
    public synchronized void onSessionUpdate(RtpSession s, int sub, int x,
            AudioCategory[] data) {
        if (handler != null) {
            handler.post(new PackagesChangedTask(this, s, sub, x, data));
        }
    }

    @Override
    public synchronized void onSessionClosed(RtpSession s, int sub, int x) {
        if (handler != null) {
            handler.post(new StateRemovedTask(this, s, sub, x));
        }
    }

    @Override
    public synchronized void onSessionClosedExt(RtpSession s, int svc, int sub, int x, int y) {
        if (handler != null) {
            handler.post(new RectRemovedTask(this, s, svc, sub, x, y));
        }
    }

    /**
     * The handler is cleared before the thread quits; HandlerThread.quit discards tasks that are
     * still queued.
     */
    public synchronized void release() {
        handler = null;
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    @Override
    protected void finalize() {
        this.release();
    }
}
