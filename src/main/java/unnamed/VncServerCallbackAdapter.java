/*
 * Forwards server events to a VNCMobileServer. The six connection lifecycle callbacks (listening,
 * connecting, connected, disconnected, running and error) all just call refreshStatus and drop
 * their arguments. Every other callback is ignored.
 */
package unnamed;

import android.graphics.Rect;

import com.velnenor.drabefen.vncserver.activity.VNCMobileServer;

import java.util.Map;

public class VncServerCallbackAdapter implements VncServerListener {
    public VncServerCallbackAdapter(VNCMobileServer vncMobileServer) {
        server = vncMobileServer;
    }

    final VNCMobileServer server;

    @Override
    public void listeningCb(String host) {
        // refreshStatus receives no event details, so all six lifecycle callbacks have the same
        // effect.
        VNCMobileServer.refreshStatus(server);
    }

    @Override
    public void connectingCb() {
        VNCMobileServer.refreshStatus(server);
    }

    @Override
    public void connectedCb(String host) {
        VNCMobileServer.refreshStatus(server);
    }

    @Override
    public void disconnectedCb() {
        VNCMobileServer.refreshStatus(server);
    }

    @Override
    public void runningCb() {
        VNCMobileServer.refreshStatus(server);
    }

    @Override
    public void errorCb(int code) {
        // The error code is not passed on.
        VNCMobileServer.refreshStatus(server);
    }

    @Override
    public void serverEventConfigSentCb(BaseRecord bseRecord) {
        // no-op
    }

    @Override
    public void clientEventConfigReceivedCb(ExtendedRecord extRecord) {
        // no-op
    }

    @Override
    public void eventMappingAddedCb(int internalKeyCode, int mappedKeyCode) {
        // no-op
    }

    @Override
    public void sendingInitialEventMappingCb(Map keyMap) {
        // no-op
    }

    @Override
    public void displayConfigurationUpdatedCb(ClientDisplayConfiguration cfg, Rect mappedBounds) {
        // no-op
    }

    @Override
    public void pixelFormatUpdatedCb(PixelFormat3 pixelFormat) {
        // no-op
    }

    @Override
    public void audioBlockingNotificationReceived(AudioBlockingEvent audioBlockingEvent) {
        // no-op
    }

    @Override
    public void fbBlockingNotificationReceivedCb(Rect rect, FramebufferBlockingNotification fbBlockingNotification) {
        // no-op
    }

    @Override
    public void fbUnblockedCb(int audioContentCategory) {
        // no-op
    }

    @Override
    public void deviceStatusChangedCb(int updateType) {
        // no-op
    }

}
