/*
 * Loop body for PollingClipboardMonitor's thread. It reads and writes the owner's package-visible
 * fields directly: it reports clipboard changes and applies text that setClipboardText queued.
 */
package unnamed;

import android.content.Context;
import android.text.ClipboardManager;

import java.util.logging.Level;

class ClipboardPollTask implements Runnable {
    final PollingClipboardMonitor owner;
    final boolean notifyOnStart;
    
    ClipboardPollTask(PollingClipboardMonitor owner,
            boolean notifyOnStart) {
        this.owner = owner;
        this.notifyOnStart = notifyOnStart;
    }
    
    @Override
    public void run() {
        // The manager is fetched here on the polling thread, and readClipboardText needs it to be
        // set first.
        owner.clipboardManager = (ClipboardManager)owner.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        owner.lastText = owner.readClipboardText();
        if (notifyOnStart)
            owner.notifyListener(owner.lastText);
        
        while (owner.running) {
            String newText = owner.readClipboardText();
            // readClipboardText maps null to "", so newText is never null here.
            if (!newText.equals(owner.lastText)) {
                owner.lastText = newText;
                owner.notifyListener(owner.lastText);
            }
            
            // The queued write runs after the change check. Setting lastText to the written text
            // stops the next poll from reporting the monitor's own write as a change.
            if (owner.pendingText != null
                    && !owner.pendingText.equals(owner.lastText)) {
                owner.clipboardManager.setText(owner.pendingText);
                owner.lastText = owner.pendingText;
                owner.pendingText = null;
            }
            
            // setClipboardText and stop interrupt this sleep, so a queued write or a stop takes
            // effect at once instead of after up to two seconds.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
            }
            catch (Exception ex) {
                PollingClipboardMonitor.log.log(Level.SEVERE,
                        "Exception in ClipboardMonitor", ex);
            }
        }
    }
}
