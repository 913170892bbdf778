package com.lantarex.drabefen;

import unnamed.AppConfig;

/**
 * Value object giving the details of a device.
 */
public class DeviceDescription {

    /**
     * Copies each argument into a new AppConfig; the fields are set in the order the parameters
     * are listed.
     */
    public DeviceDescription(final String udn,
                      final String deviceType,
                      final String manufacturer,
                      final String manufacturerUrl,
                      final String modelName,
                      final String modelNumber,
                      final String modelUrl,
                      final String serialNumber,
                      final int primaryPort,
                      final int secondaryPort,
                      final int timeout,
                      final short priority,
                      final int bufferSize,
                      final int maxSize,
                      final String label,
                      final short mode,
                      final String secret,
                      final int retries,
                      final int timeToPair,
                      final short level,
                      final String seed) {
        this.info = new AppConfig();
        this.info.udn = udn;
        this.info.deviceType = deviceType;
        this.info.manufacturer = manufacturer;
        this.info.manufacturerUrl = manufacturerUrl;
        this.info.modelName = modelName;
        this.info.modelNumber = modelNumber;
        this.info.modelUrl = modelUrl;
        this.info.serialNumber = serialNumber;
        this.info.primaryPort = primaryPort;
        this.info.secondaryPort = secondaryPort;
        this.info.timeout = timeout;
        this.info.priority = priority;
        this.info.bufferSize = bufferSize;
        this.info.maxSize = maxSize;
        this.info.label = label;
        this.info.mode = mode;
        this.info.secret = secret;
        this.info.retries = retries;
        // timeToPair is stored in the delay field, so getDelay returns it.
        this.info.delay = timeToPair;
        this.info.level = level;
        // seed is stored in the tag field, so getTag returns it.
        this.info.tag = seed;
    }

    /**
     * Wrapper around an existing device descriptor object.
     *
     * @param info device information
     */
    public DeviceDescription(final AppConfig info) {
        // Shares the given object; changes made to it afterwards show through every getter.
        this.info = info;
    }

    /**
     * Returns the underlying device descriptor
     *
     * @return the underlying device descriptor
     */

    public AppConfig getInfo() {
        // Returns the live object rather than a copy.
        return info;
    }

    /**
     * Returns the UDN of the device.
     * 
     * @return the UDN of the device
     */
    public String getUdn() {
        return info.udn;
    }

    /**
     * Returns the device type.
     * 
     * @return the device type
     */
    public String getDeviceType() {
        return info.deviceType;
    }

    /**
     * Returns the device manufacturer.
     * 
     * @return the device manufacturer
     */
    public String getManufacturer() {
        return info.manufacturer;
    }

    /**
     * Returns the URL of the manufacturer.
     * 
     * @return the URL of the manufacturer.
     */
    public String getManufacturerUrl() {
        return info.manufacturerUrl;
    }

    /**
     * Returns the device model name.
     * 
     * @return the device model name
     */
    public String getModelName() {
        return info.modelName;
    }

    /**
     * Returns the device model number.
     * 
     * @return the device model number
     */
    public String getModelNumber() {
        return info.modelNumber;
    }

    /**
     * Returns the URL of the device model.
     * 
     * @return the URL of the device model
     */
    public String getModelUrl() {
        return info.modelUrl;
    }

    /**
     * Returns the device serial number.
     * 
     * @return the device serial number
     */
    public String getSerialNumber() {
        return info.serialNumber;
    }

    /**
     * Returns the primary port value.
     * 
     * @return the primary port value
     */
    public int getPrimaryPort() {
        return info.primaryPort;
    }

    /**
     * Returns the secondary port value.
     * 
     * @return the secondary port value
     */
    public int getSecondaryPort() {
        return info.secondaryPort;
    }

    /**
     * Returns the timeout.
     * 
     * @return the timeout
     */
    public int getTimeout() {
        return info.timeout;
    }

    /**
     * Returns the priority of this device.
     * 
     * @return the priority of this device
     */
    public short getPriority() {
        return (short) info.priority;
    }

    /**
     * Returns the buffer size.
     *
     * @return the buffer size
     */
    public int getBufferSize() {
        return info.bufferSize;
    }

    /**
     * Returns the maximum size.
     *
     * @return the maximum size
     */
    public int getMaxSize() {
        return info.maxSize;
    }

    /**
     * Returns the device label.
     *
     * @return the device label
     */
    public String getLabel() {
        return info.label;
    }

    /**
     * Returns the mode associated with the device.
     * 
     * @return the mode associated with the device
     */
    public short getMode() {
        // Mode is held as a short, so values outside the short range cannot be stored.
        return (short) info.mode;
    }

    /**
     * Returns the secret of the device.
     * 
     * @return the secret of the device
     */
    public String getSecret() {
        // Returned as stored, with no copy.
        return info.secret;
    }

    /**
     * Returns the number of retries.
     *
     * @return the number of retries
     */

    public int getRetries() {
        return info.retries;
    }

    /**
     * Returns the delay.
     * 
     * @return the delay
     */
    public int getDelay() {
        return info.delay;
    }

    /**
     * Returns the level.
     * 
     * @return the level
     */
    public short getLevel() {
        return info.level;
    }

    /**
     * Returns the tag.
     * 
     * @return the tag
     */
    public String getTag() {
        // Returns the value that was passed as seed.
        return info.tag;
    }

    private final AppConfig info;
}
