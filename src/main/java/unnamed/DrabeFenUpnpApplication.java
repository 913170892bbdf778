/*
 * Adapts a native device handle to RemoteSession for one application id. Each method forwards to a
 * device method with that id, often under another name, so setState calls setOption and
 * sendMessage calls setDeviceInfo. Once close or clearHandle nulls the handle, every method except
 * getId and close throws the error from createError(12).
 */
package unnamed;

import com.lantarex.drabefen.DrabeFenUpnpDevice;
import com.lantarex.drabefen.DrabeFenSdk;

import java.util.List;
import java.util.logging.Logger;

public class DrabeFenUpnpApplication implements RemoteSession {

    private static final Logger log = Logger.getLogger("com.lantarex.mirrorlinkupnpsdk");

    private DrabeFenUpnpDevice handle;
    private final int id;

    public DrabeFenUpnpApplication(DrabeFenUpnpDevice handle, int appId) {
        this.handle = handle;
        this.id = appId;
    }

    /**
     * Logs and throws once the handle is cleared, so calls after close fail instead of
     * dereferencing null.
     */
    private void checkNotDestroyed() throws ProtocolException {
        if (this.handle == null) {
            log.severe("API called on destroyed VNC DrabeFen UPnP Application object");
            throw DrabeFenSdk.createError(12);
        }
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setState(int param) throws ProtocolException {
        checkNotDestroyed();
        handle.setOption(id, param);
    }

    @Override
    public void setOption(int optionId, boolean enabled) throws ProtocolException {
        checkNotDestroyed();
        handle.setFlag(id, optionId, enabled);
    }

    @Override
    public void sendMessage(AppConfig appConfig) throws ProtocolException {
        checkNotDestroyed();
        handle.setDeviceInfo(id, appConfig);
    }

    @Override
    public void sendEvent(Certificate2 optionsObject, ConnectionInfo eventInfo) throws ProtocolException {
        checkNotDestroyed();
        handle.setApplicationInfo(id, optionsObject, eventInfo);
    }

    @Override
    public void connectTo(String host, int userHandle, String publicId) throws ProtocolException {
        checkNotDestroyed();
        // The argument order differs here: host and user handle come before the application id.
        handle.setEndpoint(host, userHandle, id, publicId);
    }

    @Override
    public void setList(List services) throws ProtocolException {
        checkNotDestroyed();
        handle.setHandles(id, services);
    }

    /**
     * Drops the device reference without removing the service, unlike close.
     */
    public void clearHandle() {
        this.handle = null;
    }

    @Override
    public void setTimeout(int timeout) throws ProtocolException {
        checkNotDestroyed();
        handle.setParameter(id, timeout);
    }

    /**
     * Removes the service only once. Later calls find a null handle and do nothing, so close may
     * be repeated.
     */
    @Override
    public void close() throws ProtocolException {
        if (handle != null) {
            handle.removeService(id);
            this.clearHandle();
        }
    }

    @Override
    public void setLimit(int limit) throws ProtocolException {
        checkNotDestroyed();
        handle.setLimit(id, limit);
    }

    @Override
    public int getStatus() throws ProtocolException {
        checkNotDestroyed();
        return handle.getStatus(id);
    }
}
