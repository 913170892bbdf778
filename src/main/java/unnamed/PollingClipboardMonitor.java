/*
 * Clipboard monitor that polls on its own thread, running ClipboardPollTask every two seconds.
 * start and stop are synchronized and manage that thread. The remaining fields are shared with the
 * task, which reads and updates them directly.
 */
package unnamed;

import android.content.Context;
import android.text.ClipboardManager;

import java.util.logging.Logger;

/**
 * Monitors the system clipboard and reports changes to the listener. Polls the
 * clipboard every two seconds to check for changes.
 */
public class PollingClipboardMonitor extends ClipboardMonitor {
    static final Logger log = Logger.getLogger("com.lantarex.serversdk");

    /**
     * Loop condition for the polling thread; set by start and cleared by stop.
     */
    boolean running;
    String lastText;
    ClipboardManager clipboardManager;
    /**
     * Text waiting to be written; the polling thread applies it and sets it back to null.
     */
    String pendingText;
    private Thread monitorThread;
    
    public PollingClipboardMonitor(ClipboardListener listener,
            Context context) {
        super(listener, context);
    }

    /**
     * Requires clipboardManager, which the polling task assigns when it starts. An empty clipboard
     * yields "".
     */
    final String readClipboardText() {
        CharSequence text = clipboardManager.getText();
        return (text != null) ? text.toString() : "";
    }
    
    /**
     * Interrupting wakes the sleep so the loop sees running is false; joining waits for the thread
     * to exit before clearing the field, so a later start makes a fresh thread.
     */
    @Override
    public synchronized void stop() {
        if (monitorThread != null) {
            running = false;
            monitorThread.interrupt();

            try {
                monitorThread.join();
            } catch (InterruptedException ex) {
            }

            monitorThread = null;
        }
    }

    /**
     * Before start the text simply waits and is written on the first poll after the thread starts.
     */
    @Override
    public void setClipboardText(String clipboardText) {
        pendingText = clipboardText;
        if (monitorThread != null) {
            monitorThread.interrupt();
        }
    }

    /**
     * Does nothing while a thread exists, so repeated starts keep the first sendInitial choice.
     */
    @Override
    public synchronized void start(boolean sendInitial) {
        if (monitorThread == null) {
            monitorThread = new Thread(new ClipboardPollTask(this, sendInitial), "Clipboard monitor");
            running = true;
            monitorThread.start();
        }        
    }

    
}
