package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

// Runs the clipboard monitor's commands on the main thread
class ClipboardHandler extends Handler {
    /**
     * A weak reference so a queued message does not keep an abandoned monitor alive.
     */
    private WeakReference ownerRef;
    private boolean notifyOnStart;
    
    ClipboardHandler(ReflectiveClipboardMonitor owner,
            boolean notifyOnStart) {
        // Bound to the main looper, so all clipboard calls run on the main thread whatever thread
        // posts them.
        super(Looper.getMainLooper());
        this.notifyOnStart = notifyOnStart;
        ownerRef = new WeakReference(owner);
    }
    @Override
    public void handleMessage(Message msg) {
        // Guard against messages arriving after the monitor has been collected.
        ReflectiveClipboardMonitor owner = (ReflectiveClipboardMonitor)ownerRef.get();
        if (owner != null) {
            owner.handleCommand(msg, notifyOnStart);
        }
    }
}
