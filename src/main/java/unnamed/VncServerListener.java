package unnamed;

import android.graphics.Rect;

import java.util.Map;

/**
 * Interface to use for getting notifications from VNC server.
 */
public interface VncServerListener {

    /**
     * Called when pixel format is being updated
     */
    void pixelFormatUpdatedCb(PixelFormat3 pixelFormat);

    /**
     * Called when VNC server mode configuration is received from client
     */
    void clientEventConfigReceivedCb(ExtendedRecord config);

    /**
     * Called when VNC server mode configuration is being sent to client
     */
    void serverEventConfigSentCb(BaseRecord config);

    /**
     * Called when display configuration for VNC server is updated
     */
    void displayConfigurationUpdatedCb(ClientDisplayConfiguration displayConfig, Rect rect);

    /**
     * Called when VNC server error is encountered
     */
    void errorCb(int what);

    /**
     * Called when VNC server starts listening for incoming connections
     */
    void listeningCb(String address);

    /**
     * Called when VNC server RFB session ends, and client disconnects
     */
    void disconnectedCb();

    /**
     * Called when VNC server RFB session starts and client connects
     */
    void connectedCb(String address);

    /**
     * Called when status of device changes
     * @param status
     */
    void deviceStatusChangedCb(int status);

    /**
     * The callbacks from here on have no docs; their names give the only hint of when they fire.
     */
    void fbBlockingNotificationReceivedCb(Rect damagedFramebufferRegion, FramebufferBlockingNotification notification);

    void runningCb();

    void fbUnblockedCb(int reason);

    void connectingCb();

    /**
     * Unlike the other callbacks, this name has no Cb suffix, so implementers must match it
     * exactly.
     */
    void audioBlockingNotificationReceived(AudioBlockingEvent event);

    void eventMappingAddedCb(int clientEvent, int serverEvent);

    void sendingInitialEventMappingCb(Map eventMappings);
}
