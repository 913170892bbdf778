/*
 * Wraps one native UPnP device, identified by a long handle, and forwards each public call to a
 * native method after checkNotDestroyed confirms the handle is non-zero. Native callbacks reach
 * the application through an EventDispatcher that is built in the constructor and handed to
 * createDevice. Services opened through openFramed are kept in a SparseArray keyed by their int
 * handle, so dispatcher callbacks and removeService can find the Java object. SDK objects passed
 * in are wrapped in this package's classes before they cross into native code. A Wi-Fi multicast
 * lock, counted by hand, is acquired in stop and released through releaseLock, which
 * EventDispatcher.releaseService calls.
 */
package com.lantarex.drabefen;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.SparseArray;

import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import unnamed.AbstractRequestHandler;
import unnamed.AppConfig;
import unnamed.Certificate2;
import unnamed.ChannelInfo;
import unnamed.ConnectionInfo;
import unnamed.ConnectionState;
import unnamed.Endpoint;
import unnamed.IconHandle;
import unnamed.DrabeFenUpnpApplication;
import unnamed.NativeObjectRef;
import unnamed.ProtocolException;
import unnamed.RemoteSession;
import unnamed.ServerConnection;
import unnamed.ServerInfo;
import unnamed.ServerListener2;

public class DrabeFenUpnpDevice implements ServerConnection {





    /**
     * Takes the dispatcher so native code has a Java object to call back into; a returned 0 means
     * creation failed.
     */
    private native long createDevice(final EventDispatcher dispatcher, int primaryPort, int secondaryPort);

    private native String getErrorMessage(int errorCode);

    private native String lookupString(String key);

    /**
     * Called only from destroy, which zeroes the handle after it returns.
     */
    private native void destroyNative() throws ProtocolException;

    private native void startNative();

    private native void stopNative() throws ProtocolException;

    private native void flushNative();

    private native void advertise(String fqdn, int port, int timeout);

    private native void setDevice(int serviceHandle, UpnpDevice serverInfo);

    private native void setDeviceMode(int serviceHandle, UpnpDevice serverInfo, int securityMode);

    /**
     * Used by openChannel; a returned 0 means no channel was created.
     */
    private native long createChannel(ProtocolInfo protocolInfo, byte[] initialData);

    private native void applyOption(int serviceHandle, int option);

    private native void applyFlag(int serviceHandle, int flag, boolean value);

    private native void applyLimit(int serviceHandle, int value);

    private native void applyParameter(int serviceHandle, int value);

    private native boolean testOption(int serviceHandle, int option);

    private native boolean testFlag(int serviceHandle, int flag);

    private native int getOption(int serviceHandle);

    private native int getServiceStatus(int serviceHandle);

    private native boolean checkFlag(int serviceHandle, int flag);

    private native void stopService(int serviceHandle);

    private native void dropService(int serviceHandle);

    private native void destroyHandle(long handle);

    private native UpnpDevice getDevice(int address);

    private native void setEndpointNative(String fqdn, int port, int timeout, String path);

    private native void setAddress(String clientId, String name);

    private native void removeServiceNative(int address);

    private native int getCount();

    private native DeviceDescription findDeviceDescription(int serviceHandle);

    private native ApplicationInfo2 findApplicationInfo(int serviceHandle);

    private native void setDeviceInfo(int serviceHandle, DeviceDescription deviceDescription);

    private native void setApplicationInfo(int serviceHandle, long handle, ApplicationInfo2 appInfo);

    private native void setHandles(int serviceHandle, HandleList handleList);

    private native void setIntList(IntList intList);

    private native void setStringList(StringList stringList);

    private native void setProfileInfo(ProfileInfo profileInfo);

    private native void sendDataNative(int serviceHandle, String serviceName, String contentType, byte[] data);

    private native void sendBytesNative(int serviceHandle, byte[] data);

    private native void registerEndpoint(String deviceName, int version, HandleList serviceList);

    private native void setServerInfo(ServiceInfo v2ServerInfo);

    private native void releaseResource(long fd);

    private native void register(String host, String udn, String deviceType, String friendlyName, String manufacturer, String modelName, String secret);

    /**
     * Writes into the caller's array in place; readFile always passes a new 16-byte array.
     */
    private native void fillBytes(String name, byte buf[]);

    /**
     * Used by createChannel; a returned 0 means nothing was created.
     */
    private native long createChannelNative(String protocolHandler, byte[] initialData);

    private native void removeFileNative(String protocolHandler);

    // Returns the exception class used by this device to report errors
    private static Class getExceptionClass() {
        return ProtocolException.class;
    }


    /**
     * Both context and listener must be non-null, otherwise error code 1 is raised before any
     * native work. The dispatcher is built before the native device so that createDevice can
     * receive it.
     */
    public DrabeFenUpnpDevice(final Context context, final ServerListener2 listener, AbstractRequestHandler ar, int primaryPort, int secondaryPort)
            throws ProtocolException {
        if (context == null || listener == null) {
            throw DrabeFenSdk.createError(1);
        }

        this.context = context;

        this.dispatcher = new EventDispatcher(listener, ar, this);


        /*
         * Create a multicast lock so our multicast socket can receive data.
         * Reference counting is disabled; the lock count is tracked here.
         */
        final WifiManager wifimanager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        // When no WifiManager exists, multicastLock stays null, and acquireLock and releaseLock
        // then skip all lock and count handling.
        if (wifimanager != null) {
            multicastLock = wifimanager.createMulticastLock("com.lantarex.mirrorlinkupnpsdk");
            if (multicastLock == null) {
                logger.severe("Failed to create MulticastLock for multicast packet reception");
                throw new ProtocolException(12);
            }

            // With reference counting off, one release undoes any number of acquires, so lockCount
            // alone decides when to act: acquireLock acquires only on the 0 to 1 step and
            // releaseLock releases only on the 1 to 0 step.
            multicastLock.setReferenceCounted(false);
            lockCount = 0;
        } else {
            logger.warning("Failed to find WifiManager service, assuming Wi-Fi is not supported");
        }

        // A zero handle means the native device was not created; every later call tests this same
        // field through checkNotDestroyed.
        this.handle = createDevice(dispatcher, primaryPort, secondaryPort);

        if (handle == 0) {
            logger.severe("Failed to create VNC DrabeFen UPnP Device");
            throw DrabeFenSdk.createError(12);
        }
    }

    /**
     * Opens a service and registers it by its handle.
     *
     * @return the service object, or {@code null} if no handle was returned
     */
    @Override
    public RemoteSession openFramed(final AppConfig info, final List serviceList, final int flags)
            throws ProtocolException {
        // A zero handle from native code means no service was opened and null is returned. Only
        // non-zero handles get a DrabeFenUpnpApplication and a map entry, which getService and
        // removeService read later. If the same handle is opened again, the new object replaces
        // the earlier entry.
        checkNotDestroyed();

        // Null arguments reach native code as null instead of being wrapped.
        final int handle = openFramed((info == null) ? null : new DeviceDescription(info),
                (serviceList == null) ? null : new HandleList(serviceList),
                flags);
        final RemoteSession result = (handle == 0) ? null : new DrabeFenUpnpApplication(this, handle);
        if (result != null) {
            services.put(handle, result);
        }
        return result;
    }

    /**
     * Returns the client device description for the specified service handle.
     *
     * @param serviceHandle session handle
     *
     * @return client device description
     */
    public AppConfig getDeviceDescription(int serviceHandle)
    throws ProtocolException {
        checkNotDestroyed();

        // Native code returns null when it has no description for the handle, and that null is
        // passed through.
        final DeviceDescription deviceDescription = findDeviceDescription(serviceHandle);
        return (deviceDescription == null) ? null : deviceDescription.getInfo();
    }

    /**
     * Returns the application information for the service {@code serviceHandle}
     *
     * @param serviceHandle service handle
     *
     * @return the application information for the service {@code serviceHandle}
     */
    public ConnectionInfo getApplicationInfo(int serviceHandle)
    throws ProtocolException {
        checkNotDestroyed();

        final ApplicationInfo2 info = findApplicationInfo(serviceHandle);
        return (info == null) ? null : info.getInfo();
    }

    /**
     * Sets the client device description for {@code serviceHandle} session
     *
     * @param serviceHandle      session handle
     * @param deviceDescription  client device description
     */
    public void setDeviceInfo(int serviceHandle, AppConfig deviceDescription) throws ProtocolException {
        checkNotDestroyed();

        setDeviceInfo(serviceHandle, (deviceDescription == null) ? null : new DeviceDescription(deviceDescription));
    }

    /**
     * Sets the application information for {@code serviceHandle} session
     *
     * @param serviceHandle      session handle
     * @param authority native object reference
     * @param info Application Information
     */
    public void setApplicationInfo(int serviceHandle, Certificate2 authority, ConnectionInfo info) throws ProtocolException {
        checkNotDestroyed();

        // A non-null authority must be a NativeObjectRef or the cast throws ClassCastException; a
        // null authority is sent as handle 0.
        final long authorityHandle = (authority == null) ? 0 : ((NativeObjectRef) authority).getHandle();
        setApplicationInfo(serviceHandle, authorityHandle, (info == null) ? null : new ApplicationInfo2(info));
    }

    /**
     * Sets the device information of a session
     *
     * @param serviceHandle session handle
     * @param api           device information
     */
    @Override
    public void setSession(int serviceHandle, ConnectionState api)
            throws ProtocolException {
        checkNotDestroyed();

        // api must be an UpnpDevice; any other ConnectionState implementation makes the cast throw
        // ClassCastException.
        setDevice(serviceHandle, (UpnpDevice) api);
    }

    @Override
    public void setSessionMode(int serviceHandle, ConnectionState v2DeviceInfo, int secMode)
            throws ProtocolException {
        checkNotDestroyed();

        // As in setSession, v2DeviceInfo must be an UpnpDevice for the cast to succeed.
        setDeviceMode(serviceHandle, (UpnpDevice) v2DeviceInfo, secMode);
    }


    /**
     * Pairs with acquireLock under the same monitor. With a count of 2, the first call only lowers
     * it to 1, and the second lowers it to 0 and releases the lock. A call made while the count is
     * already 0 lowers it to -1 and throws.
     */
    public synchronized void releaseLock() {

        if (null != multicastLock) {
            if (--lockCount == 0) {
                multicastLock.release();
            }
            if (lockCount < 0) {
                throw new RuntimeException("MulticastLock under-locked com.lantarex.mirrorlinkupnpsdk");
            }
        }
    }

    /**
     * Returns a 16-byte buffer filled by the native layer for {@code filename}.
     *
     * @param filename the name passed to the native layer
     */
    @Override
    public byte[] readFile(String filename)
            throws ProtocolException {
        checkNotDestroyed();

        // The size is fixed at 16 bytes; the whole array is returned and no filled length is
        // reported.
        final byte buf[] = new byte[16];
        this.fillBytes(filename, buf);
        return buf;
    }

    /**
     * Creates a new channel.
     *
     * @return a reference to the new channel, or {@code null} if none was created
     */
    @Override
    public Certificate2 createChannel(final String protocolHandler, byte[] initialData)
            throws ProtocolException {
        checkNotDestroyed();

        final long handle = createChannelNative(protocolHandler, initialData);
        // The NativeObjectRef keeps a reference to this device; sendChannel later frees its native
        // handle through destroyHandle and clears it.
        return (handle == 0) ? null : new NativeObjectRef(handle, this);
    }


    /**
     * The finalizer cleans up the native handle if it's being garbage collected
     */
    @Override
    protected void finalize() {
        // A finalizer cannot pass the exception on, so a failure in destroy is only logged.
        try {
            destroy();
        } catch (ProtocolException e) {
            logger.severe("Failed to destroy VNC DrabeFen UPnP device");
        }
    }

    /**
     * Destroys the {@code DrabeFenUpnpDevice} object
     */
    public void destroy() throws ProtocolException {
        // A second call finds handle 0 and does nothing. Afterwards every method guarded by
        // checkNotDestroyed throws, while the service map and the multicast lock count are left as
        // they are.
        if (0 != this.handle) {
            this.destroyNative();
            // The handle is zeroed only after destroyNative returns, so if it throws, the handle
            // stays non-zero and destroy can be called again.
            this.handle = 0;
        }
    }

    /**
     * Checks whether {@code service} is enabled for the session
     * {@code serviceHandle}.
     */
    public boolean hasOption(int serviceHandle, int service)
            throws ProtocolException {
        checkNotDestroyed();

        return testOption(serviceHandle, service);
    }

    /**
     * Starts the device.
     */
    @Override
    public void start()
            throws ProtocolException {
        checkNotDestroyed();

        startNative();
    }

    /**
     * Stops the device. The multicast lock is held while stopping and is
     * released again if stopping fails.
     */
    @Override
    public void stop()
            throws ProtocolException {
        checkNotDestroyed();

        // The lock is taken before the native stop so multicast packets can be received while it
        // runs. On success it stays held until releaseLock is called, for example from the
        // dispatcher's releaseService callback.
        acquireLock();

        try {
            stopNative();
        } catch (ProtocolException re) {
            releaseLock();
            throw re;
        }
    }

    /**
     * Flushes the device.
     */
    @Override
    public void flush()
            throws ProtocolException {
        checkNotDestroyed();

        flushNative();
    }

    /**
     * Stops the service specified by {@code serviceHandle}
     *
     * @param serviceHandle service handle
     */
    public void removeService(final int serviceHandle)
            throws ProtocolException {
        checkNotDestroyed();

        // The Java object is looked up before the native removal. The cast assumes that entries
        // come from openFramed, which stores DrabeFenUpnpApplication objects.
        final DrabeFenUpnpApplication upnpInstance = (DrabeFenUpnpApplication) services.get(serviceHandle);

        // If this throws, the map entry and the object's handle stay as they were.
        this.removeServiceNative(serviceHandle);

        if (upnpInstance != null) {
            services.remove(serviceHandle);
            upnpInstance.clearHandle();
        }
    }


    /**
     * Package-private lookup used by EventDispatcher; it returns null for a handle that was never
     * opened or was already removed.
     */
    DrabeFenUpnpApplication getService(final int serviceHandle) {
        return (DrabeFenUpnpApplication) services.get(serviceHandle);
    }

    /**
     * Guards the public calls below; the handle is 0 only after destroy, since a constructor that
     * gets 0 throws.
     */
    private void checkNotDestroyed() throws ProtocolException {
        if (this.handle == 0) {
            logger.severe("API called on destroyed VNC DrabeFen UPnP Device object");
            throw DrabeFenSdk.createError(12);
        }
    }

    /**
     * Synchronized with releaseLock so the count and the acquire/release steps stay consistent
     * across threads. When multicastLock is null the short-circuit also leaves the count
     * unchanged.
     */
    private synchronized void acquireLock() {
        if (multicastLock != null && ++lockCount == 1) {
            multicastLock.acquire();
        }
    }

    public void setFlag(final int serviceHandle, final int flag, final boolean value)
            throws ProtocolException {
        checkNotDestroyed();

        applyFlag(serviceHandle, flag, value);
    }

    public boolean hasFlag(final int serviceHandle, final int flag)
            throws ProtocolException {
        checkNotDestroyed();

        return testFlag(serviceHandle, flag);
    }

    public void setOption(final int serviceHandle, final int value)
            throws ProtocolException {
        checkNotDestroyed();

        applyOption(serviceHandle, value);
    }

    public void setLimit(final int serviceHandle, final int value)
            throws ProtocolException {
        checkNotDestroyed();

        applyLimit(serviceHandle, value);
    }

    public void setParameter(final int serviceHandle, final int value)
            throws ProtocolException {
        checkNotDestroyed();

        applyParameter(serviceHandle, value);
    }

    /**
     * Get the device information of a client
     *
     * @param clientHandle session handle
     *
     * @return Device information
     */
    @Override
    public ConnectionState getSession(final int clientHandle)
            throws ProtocolException {
        checkNotDestroyed();

        return getDevice(clientHandle);
    }

    /**
     * Get the status of a session
     *
     * @param serviceHandle session handle
     *
     * @return the status
     */
    public int getStatus(final int serviceHandle)
            throws ProtocolException {
        checkNotDestroyed();

        return getOption(serviceHandle);
    }

    public void setEndpoint(String host, int port, int maxRetries,
                                   String securityDigest) throws ProtocolException {
        checkNotDestroyed();

        setEndpointNative(host, port, maxRetries, securityDigest);
    }


    @Override
    public void sendPair(String name, String address)
            throws ProtocolException {
        checkNotDestroyed();

        setAddress(name, address);
    }

    @Override
    public void setServerInfo(ServerInfo list)
            throws ProtocolException {
        checkNotDestroyed();

        // A null ServerInfo reaches native code as null instead of being wrapped.
        setServerInfo(list == null ? null : new ServiceInfo(list));
    }

    @Override
    public void sendChannel(final Certificate2 authority)
            throws ProtocolException {

        checkNotDestroyed();

        // authority must be a NativeObjectRef, such as one returned by createChannel. The native
        // handle is freed first and then cleared on the Java object.
        NativeObjectRef resource = (NativeObjectRef) authority;

        destroyHandle(resource.getHandle());
        resource.clearHandle();
    }

    @Override
    public void sendList(Endpoint endpoint, final List ar)
            throws ProtocolException {
        checkNotDestroyed();
        // endpoint must be non-null, because its name and version fields are read directly.
        registerEndpoint(endpoint.name, endpoint.version, (ar == null) ? null : new HandleList(ar));
    }


    public void setHandles(int serviceHandle, final List handleList)
            throws ProtocolException {
        checkNotDestroyed();

        setHandles(serviceHandle, (handleList == null) ? null : new HandleList(handleList));
    }

    @Override
    public void sendData(final int serviceHandle, final String serviceName, final String contentType, final byte[] buf)
            throws ProtocolException {
        checkNotDestroyed();

        this.sendDataNative(serviceHandle, serviceName, contentType, buf);
    }

    @Override
    public void sendBytes(final int serviceHandle, final byte[] buf)
            throws ProtocolException {
        checkNotDestroyed();

        this.sendBytesNative(serviceHandle, buf);
    }

    @Override
    public void sendResponse(final IconHandle handle)
            throws ProtocolException {
        checkNotDestroyed();

        // handle must be a ResourceHandle, such as one from openChannel. Zeroing it after the
        // native release makes ResourceHandle's finalizer return early instead of sending it back
        // a second time.
        final ResourceHandle resourceHandle = (ResourceHandle) handle;

        releaseResource(resourceHandle.getHandle());
        resourceHandle.release();
    }

    @Override
    public void register(final String name, final String manufacturer, final String model, final String serialNo, final String modelNo, final UUID uuid, final String clientId)
            throws ProtocolException {

        checkNotDestroyed();

        // uuid must be non-null; it is sent in prefixed text form, so
        // 123e4567-e89b-12d3-a456-426614174000 becomes uuid:123e4567-e89b-12d3-a456-426614174000.
        register(name, manufacturer, model, serialNo, modelNo, "uuid:" + uuid.toString(), clientId);
    }

    @Override
    public void removeFile(final String filename)
            throws ProtocolException {
        checkNotDestroyed();
        removeFileNative(filename);
    }

    /**
     * Advertises {@code fqdn} on {@code port} with a timeout of 0
     */
    @Override
    public void sendPort(String fqdn, int port)
            throws ProtocolException {
        // Passes a timeout of 0 and relies on advertiseHost for the destroyed check and the port
        // range check.
        advertiseHost(fqdn, port, 0);
    }

    /**
     * Advertises {@code fqdn} on {@code port}, which must be in 0..65535
     */
    public void advertiseHost(String fqdn, int port, int timeout)
            throws ProtocolException {
        checkNotDestroyed();

        // Ports outside 0..65535 are rejected with error code 1 before reaching native code: 70000
        // and -1 throw, while 0 and 65535 pass.
        if ((port < 0) || (port > 65535)) {
            throw DrabeFenSdk.createError(1);
        }

        advertise(fqdn, port, timeout);
    }

    @Override
    public IconHandle openChannel(final ChannelInfo protocolInfo, final byte[] initialData)
            throws ProtocolException {
        checkNotDestroyed();

        long handle = createChannel((protocolInfo == null) ? null : new ProtocolInfo(protocolInfo),
                initialData);
        // A non-zero handle is wrapped in a ResourceHandle that sends itself back to this device
        // through sendResponse if it is garbage collected before being released.
        return handle != 0 ? new ResourceHandle(handle, this) : null;
    }

    /**
     * Returns the new service's int handle, or 0 when none was opened.
     */
    private native int openFramed(DeviceDescription deviceDescription, HandleList handleList, int i);


    private Context context;


    private WifiManager.MulticastLock multicastLock;


    /**
     * Maps int service handles to the DrabeFenUpnpApplication objects opened here; entries are
     * added only in openFramed and removed only in removeService.
     */
    private SparseArray services = new SparseArray();

    private static final Logger logger = Logger.getLogger("com.lantarex.mirrorlinkupnpsdk");

    private final EventDispatcher dispatcher;

    /**
     * The native device handle; 0 means destroyed and makes checkNotDestroyed throw error code 12.
     */
    private long handle;
    /**
     * Number of outstanding acquireLock calls, changed only inside the two synchronized lock
     * methods.
     */
    private int lockCount;
}
