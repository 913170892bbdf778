package unnamed;

/**
 * Notified when the device clipboard text is changed
 */
public interface ClipboardListener {

    /**
     * Called with the new clipboard text. Empty text is passed as an empty string.
     */
    void onClipboardChanged(String text);
    
}
