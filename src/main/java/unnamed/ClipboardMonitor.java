/*
 * Base class for clipboard monitors that stores the listener and context and exposes them to
 * subclasses. create tries the reflection-based monitor first and falls back to the polling one
 * when that constructor throws ProtocolException2.
 */
package unnamed;

import android.content.Context;

public abstract class ClipboardMonitor {
    
    private ClipboardListener listener;

    private Context context;
    
    protected ClipboardMonitor(ClipboardListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * The fallback happens only on ProtocolException2; any other exception from the reflective
     * constructor reaches the caller.
     */
    public static ClipboardMonitor create(ClipboardListener listener,
            Context context) {
        ClipboardMonitor m;
        
        try {
            m = new ReflectiveClipboardMonitor(listener, context);
        }
        catch (ProtocolException2 e) {
            m = new PollingClipboardMonitor(listener, context);
        }
        return m;
    }
    
    public abstract void stop();

    public abstract void setClipboardText(String clipboardText);

    public abstract void start(boolean sendInitial);
    
    protected Context getContext() {
        return context;
    }
    
    /**
     * Called on whichever thread detects the change, which may be the polling thread or the main
     * thread, so the listener must tolerate either.
     */
    protected void notifyListener(String v) {
        listener.onClipboardChanged(v);
    }


}
