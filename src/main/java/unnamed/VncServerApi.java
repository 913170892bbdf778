package unnamed;

import android.graphics.Rect;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The VNC server session as the app drives it: framebuffer, input and output buffers, ML
 * messages, authentication and the connection lifecycle. Implemented over the native library by
 * com.lantarex.vncserver.android.implementation.NativeVncServer.
 */
public interface VncServerApi {
    void setRateLimit(int rate);

    void setCapability(int capability, int value);

    void scalePointer(int x, int y, int buttons);

    void screenUpdated(int x, int y, int w, int h);

    void setFrameBuffer(int width, int height, int stride, int flags, int mode, int length, FileDescriptor descriptor) throws ProtocolException2;

    void enableFeature(int feature, boolean enabled) throws ProtocolException2;

    void addDescriptionFeature(int feature, byte[] description) throws ProtocolException2;

    void queueExtensionMessage(int extension, byte[] data, int offset, int length) throws ProtocolException2;

    void waitMillis(long millis);

    void addDirtyRect(Rect rect);

    void sendMlDeviceStatus(DeviceStatus status);

    void mlFrameBufferRequestHandled(FramebufferBlockingNotification notification);

    void sendMlServerDisplayConfiguration(ClientState configuration);

    void sendMlServerEventConfiguration(BaseRecord configuration);

    void setDesktopName(String name);

    void provideAuth(String username, String password);

    void initialize(String hostname, String serverType, String deviceName, String deviceType);

    void addInputBuffer(ByteBuffer buffer);

    void setMlContextInformation(List contextInformation);

    void setListener(ByteBufferListener listener);

    void acceptRemoteKey(boolean accept);

    void setFeatureFlag(boolean enabled, int flags);

    void waitForIdle(boolean checkUpdates, boolean checkInput);

    void setSessionKey(byte[] key);

    void setMlEventMapping(int[] events, int[] keys, int[] modifiers, int[] flags, int[] values);

    int registerExtension(String ext);

    int addRemoteFeatureCheck(int[] input) throws ProtocolException2;

    void displayModeUpdated(int width, int height, int xDpi, int yDpi);

    void setCapabilityCritical(int capability, boolean critical);

    void getFrameBufferSize(Rect bounds) throws ProtocolException2;

    void addOutputBuffer(ByteBuffer buffer);

    void removeListener(ByteBufferListener listener);

    void acceptAuth(boolean accept);

    void sendClipboard(byte[] text);

    void getMlEventMapping(int[] events, int[] keys, int[] modifiers, int[] flags, int[] values);

    byte[] getDescriptionBytes(int feature);

    void loadNativeLibrary();

    void sendFlipMode(int mode);

    void freezeServer(boolean freeze);

    byte[] addDescription(String description) throws ProtocolException2;

    void restart();

    void provideDescriptionFeature(int feature) throws ProtocolException2;

    void setSuppressUpdates(boolean suppress);

    void lockInput();

    void sendMlEventMappingReply(int eventId);

    void setAcceptingUpdates(boolean accepting);

    void unlockInput();

    void setDeviceRotation(int degrees) throws ProtocolException2;

    void setSuspended(boolean suspend);

    void requestRestart();

    void setInputIdle(boolean idle);

    void disconnect();

    void markConnected();

    void setupEventHandling();

    void handleConnection() throws ProtocolException2;

    void markDisplayChanging();

    void markResetting();

    void sendServerInitMessage();

    byte[] getServerSignature();

    void checkServerStarted() throws ProtocolException2;

    void shutdown();

    ByteBuffer getFrameBuffer();

    void requestSendMlDeviceStatus();

    int getMajorRfbVersion() throws ProtocolException2;
}
