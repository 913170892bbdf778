/*
 * Adds audio, display, region, command and status-swap callbacks to the client events. Unlike the
 * base interface, none of these methods receive the ClientSession. onSwap receives both the old
 * and the new status.
 */
package unnamed;

import android.graphics.Rect;

import java.util.Map;

public interface ExtendedEventListener extends ClientEventListener {

    public void onFrame(AudioBlockingEvent event);
    public void onMap(ExtendedRecord record, Map regions);
    public void onSize(int first, int second);
    public void onCommand(ClientState state);
    public void onEvent(ClientDisplayConfiguration configuration, BaseRecord record);
    public void onSwap(DeviceStatus oldStatus, DeviceStatus newStatus);
    public void onRegion(Rect region, FramebufferBlockingNotification pointer);
}
