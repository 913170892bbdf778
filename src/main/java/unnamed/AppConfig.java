package unnamed;

/**
 * Plain field record handed to the UPnP device: the app side fills in the entry fields of an
 * advertised application, DeviceDescription reads and writes the device fields.
 */
public class AppConfig {
    // Device fields (DeviceDescription).
    public String udn;
    public String deviceType;
    public String manufacturer;
    public String manufacturerUrl;
    public String modelName;
    public String modelNumber;
    public String modelUrl;
    public String serialNumber;
    public int primaryPort;
    public int secondaryPort;
    public int timeout;
    public int priority;
    public int bufferSize;
    public int maxSize;
    public String label;
    public int mode;
    public String secret;
    public int retries;
    public int delay;
    public short level;
    public String tag;

    // Application entry fields.
    public String componentName;
    public String category;
    public String description;
    public int type;
    public String subtype;
    public int flags;
    public String subtitle;
    public String code;
    public String summary;
    public String payloadTypes;
    public Integer minVersion;
    public Integer maxVersion;
}
