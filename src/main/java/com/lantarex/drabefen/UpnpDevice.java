package com.lantarex.drabefen;

import java.util.List;

import unnamed.ChannelInfo;
import unnamed.ConnectionState;
import unnamed.ModificationTrackingVector;
import unnamed.SecurityInfo;
import unnamed.ServerInfo;
import unnamed.StatusInfo;

/**
 * Remote client DrabeFen UPnP device object
 */
public class UpnpDevice implements ConnectionState {

    /**
     * Returns a new instance of {@code UpnpDevice}.
     *
     * @param handle native handle
     * @param udn Unique Device Name
     * @param deviceType Device Type of the client device
     * @param friendlyName Friendly Name of the client device
     * @param manufacturer Manufacturer of client device
     * @param modelName Model Name of client device
     * @param primaryPort the primary port on the client device
     * @param secondaryPort the secondary port on the client device
     * @param portsEnabled Indicates whether the port information should be provided
     * @param protocolInfo Protocol information of the device
     * @param serviceInfo Service Info of the client
     * @param statusInfo Client Profile Information
     * @param endpointInfo Client Endpoint Information
     * @param icons Icons of the client device
     * @param services List of services of the client
     * @param intList List of ints
     * @param driverDistractionSupport is driver distraction supported or not
     */

    private UpnpDevice(final long handle,
                       final String udn,
                       final String deviceType,
                       final String friendlyName,
                       final String manufacturer,
                       final String modelName,
                       final int primaryPort,
                       final int secondaryPort,
                       final boolean portsEnabled,
                       final ProtocolInfo protocolInfo,
                       final ServiceInfo serviceInfo,
                       final ProfileInfo statusInfo,
                       final EndpointInfo endpointInfo,
                       final IconList icons,
                       final StringList services,
                       final IntList intList,
                       final boolean driverDistractionSupport) {

        // A new device starts not in use; isBusy can still be true if any list is reported as
        // modified.
        this.inUse = false;
        this.handle = handle;
        this.udn = udn;
        this.deviceType = deviceType;
        this.friendlyName = friendlyName;
        this.manufacturer = manufacturer;
        this.modelName = modelName;
        this.primaryPort = primaryPort;
        this.secondaryPort = secondaryPort;
        this.portsEnabled = portsEnabled;
        // Only the underlying SDK objects are kept, and the getters wrap them again on each call.
        this.protocolInfo = (protocolInfo == null) ? null : protocolInfo.getInfo();

        if (services == null) {
            this.services = null;
        } else {
            // The cast requires the list to be a ModificationTrackingVector, otherwise
            // ClassCastException is thrown.
            this.services = (ModificationTrackingVector) services.getItems();
            // The modified state is cleared here, so only changes made after construction make the
            // device busy.
            this.services.clearModified();
        }
        // The view is the same list object, so the getters see later changes to it.
        this.servicesView = this.services;

        if (intList == null) {
            this.intList = null;
        } else {
            this.intList = (ModificationTrackingVector) intList.getItems();
            this.intList.clearModified();
        }
        this.intListView = this.intList;

        this.driverDistractionSupport = driverDistractionSupport;

        if (icons == null) {
            this.icons = null;
        } else {
            this.icons = (ModificationTrackingVector) icons.getItems();
            this.icons.clearModified();
        }
        this.iconsView = this.icons;

        this.serviceInfo = (serviceInfo == null) ? null : serviceInfo.getInfo();
        this.statusInfo = (statusInfo == null) ? null : statusInfo.getInfo();
        this.endpointInfo = (endpointInfo == null) ? null : endpointInfo.getInfo();
    }

    /**
     * Returns the endpoint information.
     *
     * @return Endpoint information
     */
    @Override
    public StatusInfo getServiceInfo() {
        // Returns the endpoint info, despite the method name.
        return endpointInfo;
    }

    /**
     * Returns whether the device is in use or any of its lists was modified.
     *
     * @return {@code true} if the device is busy
     */
    public boolean isBusy() {
        // Busy when the device is in use or when any non-null tracked list has been modified since
        // construction.
        return inUse ||
                (icons != null && icons.isModified()) ||
                (services != null && services.isModified()) ||
                (intList != null && intList.isModified());
    }

    /**
     * Returns the Unique Device Name.
     *
     * @return Unique Device Name
     */
    public String getUdn() {
        return udn;
    }

    /**
     * Returns the Device Type of the client device.
     *
     * @return Device Type of the client device
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * Returns the friendly name of the client device.
     *
     * @return Friendly Name of the client device
     */
    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Returns the manufacturer of the client device.
     *
     * @return Manufacturer of client device
     */
    public String getManufacturer2() {
        return manufacturer;
    }

    /**
     * Returns the client device's model name.
     *
     * @return ModelName of client device
     */
    public String getModelName() {
        return modelName;
    }

    /**
     * Returns the primary port value.
     *
     * @return The primary port value
     */
    public int getPrimaryPort() {
        return primaryPort;
    }

    /**
     * Returns the secondary port value.
     *
     * @return The secondary port value
     */
    public int getSecondaryPort() {
        return secondaryPort;
    }

    /**
     * Returns Protocol information of the client device.
     *
     * @return Protocol info
     */
    public ProtocolInfo getProtocolInfo() {
        // Returns a fresh wrapper each time, so identity comparison across calls fails.
        return (protocolInfo == null) ? null : new ProtocolInfo(protocolInfo);
    }

    /**
     * Returns the server information of the client device.
     *
     * @return Server information
     */
    public ServiceInfo getServiceInfo2() {
        return (serviceInfo == null) ? null : new ServiceInfo(serviceInfo);
    }

    /**
     * Returns the profile information of the client device.
     *
     * @return Profile information
     */
    public ProfileInfo getStatusInfo() {
        return (statusInfo == null) ? null : new ProfileInfo(statusInfo);
    }

    /**
     * Returns the endpoint information of the client device.
     *
     * @return Endpoint information
     */
    public EndpointInfo getEndpointInfo() {
        return (endpointInfo == null) ? null : new EndpointInfo(endpointInfo);
    }

    /**
     * Returns the icons provided by the client device.
     *
     * @return Icons of the client device
     */
    public IconList getIcons() {
        return (iconsView == null) ? null : new IconList(iconsView);
    }

    /**
     * Returns the services of the client device.
     *
     * @return List of services of the client device
     */
    public StringList getServices() {
        return (servicesView == null) ? null : new StringList(servicesView);
    }

    /**
     * Returns the list of ints.
     *
     * @return List of ints
     */
    public IntList getIntList() {
        return (intListView == null) ? null : new IntList(intListView);
    }

    /**
     * Returns whether driver distraction is supported.
     *
     * @return driver distraction support
     */
    public boolean getDriverDistractionSupport() {
        return driverDistractionSupport;
    }

    /**
     * The getters below map the device fields onto the interface by position: udn serves as host,
     * deviceType as model, and so on.
     */
    @Override
    public String getHost() {
        return udn;
    }

    @Override
    public String getModel() {
        return deviceType;
    }

    @Override
    public String getManufacturer() {
        return friendlyName;
    }

    @Override
    public String getSerial() {
        return manufacturer;
    }

    @Override
    public String getFirmware() {
        return modelName;
    }

    /**
     * Returns -1 when ports are disabled; otherwise the primary port serves as the width.
     */
    @Override
    public int getScreenWidth() {
        return portsEnabled ? this.primaryPort : -1;
    }

    /**
     * Returns -1 when ports are disabled, the same as the width.
     */
    @Override
    public int getScreenHeight() {
        return portsEnabled ? this.secondaryPort : -1;
    }

    @Override
    public ChannelInfo getChannelInfo() {
        return protocolInfo;
    }

    @Override
    public ServerInfo getEndpoint() {
        return serviceInfo;
    }

    @Override
    public SecurityInfo getSecurityInfo() {
        return statusInfo;
    }

    /**
     * The finalizer cleans up the native handle if it's being garbage collected
     */
    @Override
    public void finalize() {
        // Runs on every collection of this object; the field handle is not checked first.
        destroyNative();
    }

    private native void destroyNative();

    private boolean inUse;
    private long handle;
    private String udn;
    private String deviceType;
    private String friendlyName;
    private String manufacturer;
    private String modelName;
    private int primaryPort;
    private int secondaryPort;
    private final boolean portsEnabled;
    private ChannelInfo protocolInfo;
    private ServerInfo serviceInfo;
    private SecurityInfo statusInfo;
    private StatusInfo endpointInfo;
    private ModificationTrackingVector icons;
    private List iconsView;
    private List servicesView;
    private List intListView;
    private ModificationTrackingVector intList;
    private ModificationTrackingVector services;
    private boolean driverDistractionSupport;
}
