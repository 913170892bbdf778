/*
 * An RtpSession that, given a non-zero interval, calls start() at once and then again every
 * interval milliseconds on a handler's looper, which is the main looper by default. close cancels
 * the pending run before releasing the session.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public class KeepAliveRtpSession extends RtpSession {

    private final Handler handler;
    private final int keepAliveInterval;
    private final KeepAliveTask keepAliveTask;

    public KeepAliveRtpSession(String url, SessionListener2 listener,
            int keepAliveInterval, int internalSockets, int ringBufferSize, boolean reuseAddress) throws RtpException {
        this(url, listener,
                Looper.getMainLooper(), keepAliveInterval,
                internalSockets, ringBufferSize, reuseAddress

        );
    }

    public KeepAliveRtpSession(String url, SessionListener2 listener,
                                    Looper mainLooper,
            int keepAliveInterval, int internalSockets, int ringBufferSize, boolean reuseAddress) throws RtpException {
        super(url, listener, 0, internalSockets, ringBufferSize, reuseAddress);
        handler = new Handler(mainLooper);
        this.keepAliveInterval = keepAliveInterval;
        // With an interval of 0 no task exists, and this class never calls start().
        if (keepAliveInterval != 0) {
            keepAliveTask = new KeepAliveTask(this);
            keepAlive();
        } else {
            keepAliveTask = null;
        }
    }

    @Override
    public void close() {
        if (handler != null) {
            handler.removeCallbacks(keepAliveTask);
        }
        super.close();
    }

    // Restarts the session and schedules the next keep-alive run
    final void keepAlive() {
        // A failed start is ignored, so the next run is still scheduled.
        try {
            this.start();
        } catch (RtpException e) {
        }
        // The task calls back into keepAlive, so each run schedules the next until close removes
        // it or the session is collected.
        handler.postDelayed(keepAliveTask, keepAliveInterval);
    }
}
