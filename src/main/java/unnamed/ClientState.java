package unnamed;

/**
 * The server display configuration exchanged when a client connects: versions, configuration flags,
 * relative pixel size and supported pixel formats.
 */
public class ClientState {
    private final int majorVersion;
    private final int minorVersion;
    private final int configurationFlags;
    private final int relativePixelWidth;
    private final int relativePixelHeight;
    private final int pixelFormats;

    public ClientState(int majorVersion, int minorVersion, int configurationFlags, int relativePixelWidth,
            int relativePixelHeight, int pixelFormats) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.configurationFlags = configurationFlags;
        this.relativePixelWidth = relativePixelWidth;
        this.relativePixelHeight = relativePixelHeight;
        this.pixelFormats = pixelFormats;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public int getConfigurationFlags() {
        return configurationFlags;
    }

    public int getRelativePixelWidth() {
        return relativePixelWidth;
    }

    public int getRelativePixelHeight() {
        return relativePixelHeight;
    }

    public int getPixelFormats() {
        return pixelFormats;
    }
}
