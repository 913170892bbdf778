// Stand-in for the natives of com.lantarex.drabefen.DrabeFenUpnpDevice (libvncmirrorlinkupnpsdk /
// libvncmirrorlinkupnpjni), the UPnP server device. Each device object keeps its own state: the
// dispatcher it reports through, the values the app set, the handles it handed out. It reports
// "started" through EventDispatcher.stop() once stopNative() ran, "stopped" through
// EventDispatcher.releaseService(0) once flushNative() ran, and the HTTP port of an advertised
// interface through EventDispatcher.setPort(); that port listens on the interface's address until removeFile
// (interface) or flush. No SSDP or HTTP traffic is produced. A client's LaunchApplication /
// TerminateApplication requests are raised, as the native side raises them, through launchApplication() /
// terminateApplication(); the answers are kept per app id.
package com.lantarex.drabefen;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import unnamed.AppConfig;
import unnamed.ProtocolException;

@DoNotInstrument
@Implements(DrabeFenUpnpDevice.class)
public class ShadowDrabeFenUpnpDevice {

    private static long nextHandle = 1;

    private EventDispatcher dispatcher;
    private int primaryPort;
    private int secondaryPort;
    private boolean running;
    private boolean announced;
    private int nextService = 1;
    private int nextChannel = 1;

    /** Open services (openFramed) with what was set on them. */
    private final Map<Integer, Service> services = new HashMap<>();
    /** Client devices set per handle (setDevice / getDevice). */
    private final Map<Integer, UpnpDevice> devices = new HashMap<>();
    private final Map<Integer, Integer> deviceModes = new HashMap<>();
    /** Live channel and resource handles with the protocol and initial data they were made with. */
    private final Map<Long, Object[]> channels = new HashMap<>();
    /** Interface name -> listening socket of its advertised HTTP port. */
    private final Map<String, ServerSocket> advertised = new LinkedHashMap<>();
    private final Map<String, String> pairs = new LinkedHashMap<>();
    private final List<String> licenses = new ArrayList<>();
    private String[] registration;
    /** Launch answers per app id: the URI, or null for a refused launch. */
    private final Map<Integer, String> launchResults = new HashMap<>();
    private Object[] registeredEndpoint;
    private ServiceInfo serverInfo;

    static class Service {
        final DeviceDescription description;
        final HandleList handles;
        final int flags;
        final Map<Integer, Boolean> flagValues = new HashMap<>();
        int option;
        int limit;
        int parameter;
        DeviceDescription deviceInfo;
        long applicationHandle;
        ApplicationInfo2 applicationInfo;
        HandleList handleList;
        Object[] lastData;
        byte[] lastBytes;

        Service(DeviceDescription description, HandleList handles, int flags) {
            this.description = description;
            this.handles = handles;
            this.flags = flags;
        }
    }

    @Implementation
    protected long createDevice(EventDispatcher dispatcher, int primaryPort, int secondaryPort) {
        this.dispatcher = dispatcher;
        this.primaryPort = primaryPort;
        this.secondaryPort = secondaryPort;
        synchronized (ShadowDrabeFenUpnpDevice.class) {
            return nextHandle++;
        }
    }

    @Implementation
    protected void destroyNative() {
        closeSockets();
        services.clear();
        devices.clear();
        channels.clear();
        running = false;
    }

    @Implementation
    protected void startNative() {
        running = true;
    }

    /** The device reports that it is up and answering through the dispatcher. */
    @Implementation
    protected void stopNative() throws ProtocolException {
        if (!running) {
            throw new ProtocolException(12);
        }
        announced = true;
        dispatcher.stop();
    }

    /**
     * Shuts the device down; if it had reported "started", it reports "stopped" through the
     * dispatcher (which releases the multicast lock taken for stop()).
     */
    @Implementation
    protected void flushNative() {
        closeSockets();
        running = false;
        if (announced) {
            announced = false;
            dispatcher.releaseService(0);
        }
    }

    /**
     * Opens the HTTP port for the interface {@code fqdn} (any free port when {@code port} is 0) and
     * reports it.
     */
    @Implementation
    protected void advertise(String fqdn, int port, int timeout) throws ProtocolException {
        ServerSocket socket = advertised.get(fqdn);
        if (socket == null || (port != 0 && socket.getLocalPort() != port)) {
            closeSocket(socket);
            try {
                socket = new ServerSocket();
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(address(fqdn), port));
            } catch (IOException e) {
                throw new ProtocolException(3, e.getMessage());
            }
            advertised.put(fqdn, socket);
        }
        dispatcher.setPort(fqdn, socket.getLocalPort());
    }

    @Implementation
    protected int openFramed(DeviceDescription deviceDescription, HandleList handleList, int flags) {
        int handle = nextService++;
        services.put(handle, new Service(deviceDescription, handleList, flags));
        return handle;
    }

    @Implementation
    protected void removeServiceNative(int address) throws ProtocolException {
        if (services.remove(address) == null) {
            throw new ProtocolException(1);
        }
    }

    @Implementation
    protected void setDevice(int serviceHandle, UpnpDevice serverInfo) {
        devices.put(serviceHandle, serverInfo);
    }

    @Implementation
    protected void setDeviceMode(int serviceHandle, UpnpDevice serverInfo, int securityMode) {
        devices.put(serviceHandle, serverInfo);
        deviceModes.put(serviceHandle, securityMode);
    }

    @Implementation
    protected UpnpDevice getDevice(int address) {
        return devices.get(address);
    }

    @Implementation
    protected long createChannel(ProtocolInfo protocolInfo, byte[] initialData) {
        return newChannel(protocolInfo, initialData);
    }

    @Implementation
    protected long createChannelNative(String protocolHandler, byte[] initialData) {
        return newChannel(protocolHandler, initialData);
    }

    @Implementation
    protected void destroyHandle(long handle) {
        channels.remove(handle);
    }

    @Implementation
    protected void releaseResource(long fd) {
        channels.remove(fd);
    }

    @Implementation
    protected void applyOption(int serviceHandle, int option) throws ProtocolException {
        service(serviceHandle).option = option;
    }

    @Implementation
    protected void applyFlag(int serviceHandle, int flag, boolean value) throws ProtocolException {
        service(serviceHandle).flagValues.put(flag, value);
    }

    @Implementation
    protected void applyLimit(int serviceHandle, int value) throws ProtocolException {
        service(serviceHandle).limit = value;
    }

    @Implementation
    protected void applyParameter(int serviceHandle, int value) throws ProtocolException {
        service(serviceHandle).parameter = value;
    }

    @Implementation
    protected boolean testOption(int serviceHandle, int option) throws ProtocolException {
        return service(serviceHandle).option == option;
    }

    @Implementation
    protected boolean testFlag(int serviceHandle, int flag) throws ProtocolException {
        Boolean value = service(serviceHandle).flagValues.get(flag);
        return value != null && value;
    }

    @Implementation
    protected int getOption(int serviceHandle) throws ProtocolException {
        return service(serviceHandle).option;
    }

    @Implementation
    protected void setDeviceInfo(int serviceHandle, DeviceDescription deviceDescription) throws ProtocolException {
        service(serviceHandle).deviceInfo = deviceDescription;
    }

    @Implementation
    protected DeviceDescription findDeviceDescription(int serviceHandle) throws ProtocolException {
        return service(serviceHandle).deviceInfo;
    }

    @Implementation
    protected void setApplicationInfo(int serviceHandle, long handle, ApplicationInfo2 appInfo) throws ProtocolException {
        Service service = service(serviceHandle);
        service.applicationHandle = handle;
        service.applicationInfo = appInfo;
    }

    @Implementation
    protected ApplicationInfo2 findApplicationInfo(int serviceHandle) throws ProtocolException {
        return service(serviceHandle).applicationInfo;
    }

    @Implementation
    protected void setHandles(int serviceHandle, HandleList handleList) throws ProtocolException {
        service(serviceHandle).handleList = handleList;
    }

    @Implementation
    protected void sendDataNative(int serviceHandle, String serviceName, String contentType, byte[] data) throws ProtocolException {
        service(serviceHandle).lastData = new Object[] {serviceName, contentType, data};
    }

    @Implementation
    protected void sendBytesNative(int serviceHandle, byte[] data) throws ProtocolException {
        service(serviceHandle).lastBytes = data;
    }

    /** The launch answer: interface, profile id, app id and URI (null when refused). */
    @Implementation
    protected void setEndpointNative(String fqdn, int port, int appId, String path) {
        launchResults.put(appId, path);
    }

    @Implementation
    protected void registerEndpoint(String deviceName, int version, HandleList serviceList) {
        registeredEndpoint = new Object[] {deviceName, version, serviceList};
    }

    @Implementation
    protected void setServerInfo(ServiceInfo v2ServerInfo) {
        serverInfo = v2ServerInfo;
    }

    @Implementation
    protected void setAddress(String clientId, String name) {
        pairs.put(clientId, name);
    }

    @Implementation
    protected void register(String host, String udn, String deviceType, String friendlyName, String manufacturer,
            String modelName, String secret) {
        registration = new String[] {host, udn, deviceType, friendlyName, manufacturer, modelName, secret};
    }

    /** Keeps the licence text; the buffer is left as given. */
    @Implementation
    protected void fillBytes(String name, byte[] buf) {
        licenses.add(name);
    }

    /** Stops advertising the interface {@code protocolHandler} (the app's only use), or drops a licence. */
    @Implementation
    protected void removeFileNative(String protocolHandler) {
        closeSocket(advertised.remove(protocolHandler));
        licenses.remove(protocolHandler);
    }

    /** The interface's address (IPv4 first) that its HTTP port listens on. */
    private static InetAddress address(String iface) throws IOException {
        NetworkInterface ni = NetworkInterface.getByName(iface);
        if (ni == null || !ni.getInetAddresses().hasMoreElements()) {
            throw new IOException("no such interface or no address: " + iface);
        }
        InetAddress first = null;
        for (InetAddress a : Collections.list(ni.getInetAddresses())) {
            if (a instanceof Inet4Address) {
                return a;
            }
            first = first == null ? a : first;
        }
        return first;
    }

    /** The HTTP port advertised on the interface, or -1 when it is not advertised. */
    public int advertisedPort(String iface) {
        ServerSocket socket = advertised.get(iface);
        return socket == null ? -1 : socket.getLocalPort();
    }

    /**
     * The client's LaunchApplication(appId, profileId), received on the interface fqdn. An app id
     * that was never registered (or was removed) is refused here, as the UPnP stack does.
     */
    public void launchApplication(String fqdn, int appId, int profileId) {
        if (!services.containsKey(appId)) {
            launchResults.put(appId, null);
            return;
        }
        dispatcher.connect(fqdn, profileId, appId, null);
    }

    /** The client's TerminateApplication(appId, profileId); unknown app ids are refused here. */
    public void terminateApplication(int appId, int profileId) {
        if (services.containsKey(appId)) {
            dispatcher.attachService(profileId, appId);
        }
    }

    /**
     * A client's profile arrives: the native side builds the client device object (screen size,
     * maker, the icon size it wants) and reports it through the dispatcher.
     */
    public void connectClient(int clientId, String manufacturer, int iconWidth, int iconHeight) throws Exception {
        Constructor<UpnpDevice> create = UpnpDevice.class.getDeclaredConstructor(long.class, String.class,
                String.class, String.class, String.class, String.class, int.class, int.class, boolean.class,
                ProtocolInfo.class, ServiceInfo.class, ProfileInfo.class, EndpointInfo.class, IconList.class,
                StringList.class, IntList.class, boolean.class);
        create.setAccessible(true);
        long handle;
        synchronized (ShadowDrabeFenUpnpDevice.class) {
            handle = nextHandle++;
        }
        UpnpDevice client = create.newInstance(handle, "uuid:client-" + clientId, "urn:schemas-upnp-org:device:Client:1",
                "Client " + clientId, manufacturer, "Client", 800, 480, true,
                new ProtocolInfo("image/png", iconWidth, iconHeight, 32), null, null, null, null, null, null, false);
        dispatcher.setDevice(clientId, client);
    }

    /** Whether the app side rejected the client's profile (setDeviceMode with security mode 0). */
    public boolean isClientRejected(int clientId) {
        Integer mode = deviceModes.get(clientId);
        return mode != null && mode == 0;
    }

    /** Whether the app was answered a launch; getLaunchResult gives the URI (null if refused). */
    public boolean hasLaunchResult(int appId) {
        return launchResults.containsKey(appId);
    }

    public String getLaunchResult(int appId) {
        return launchResults.get(appId);
    }

    /** The terminate answer for the app and profile, or null while none was given. */
    public Boolean getTerminateResult(int appId, int profileId) {
        Service service = services.get(appId);
        return service == null ? null : service.flagValues.get(profileId);
    }

    /** The registered applications: app id -> the entry fields last given for it. */
    public Map<Integer, AppConfig> getApplications() {
        Map<Integer, AppConfig> apps = new TreeMap<>();
        for (Map.Entry<Integer, Service> e : services.entrySet()) {
            Service service = e.getValue();
            DeviceDescription info = service.deviceInfo != null ? service.deviceInfo : service.description;
            apps.put(e.getKey(), info == null ? null : info.getInfo());
        }
        return apps;
    }

    /** Width and height of the app's icon as handed over (protocol info), or null without one. */
    public int[] getIconSize(int appId) {
        Service service = services.get(appId);
        HandleList icons = service == null ? null : service.handleList != null ? service.handleList : service.handles;
        if (icons == null || icons.size() == 0) {
            return null;
        }
        Object[] channel = channels.get(icons.getHandle(0));
        ProtocolInfo info = channel == null ? null : (ProtocolInfo) channel[0];
        return info == null ? null : new int[] {info.getId(), info.getType()};
    }

    private long newChannel(Object protocol, byte[] initialData) {
        long handle = nextChannel++;
        channels.put(handle, new Object[] {protocol, initialData});
        return handle;
    }

    private Service service(int serviceHandle) throws ProtocolException {
        Service service = services.get(serviceHandle);
        if (service == null) {
            throw new ProtocolException(1);
        }
        return service;
    }

    private void closeSockets() {
        for (ServerSocket socket : advertised.values()) {
            closeSocket(socket);
        }
        advertised.clear();
    }

    private static void closeSocket(ServerSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
