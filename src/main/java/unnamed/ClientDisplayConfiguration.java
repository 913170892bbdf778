package unnamed;

/**
 * The display properties a client reports: resolution in dots per inch and size in millimetres.
 */
public class ClientDisplayConfiguration {
    private final int dpiX;
    private final int dpiY;
    private final int widthMm;
    private final int heightMm;
    private final int dpi;

    public ClientDisplayConfiguration(int dpiX, int dpiY, int widthMm, int heightMm, int dpi) {
        this.dpiX = dpiX;
        this.dpiY = dpiY;
        this.widthMm = widthMm;
        this.heightMm = heightMm;
        this.dpi = dpi;
    }

    public int getDpiX() {
        return dpiX;
    }

    public int getDpiY() {
        return dpiY;
    }

    public int getWidthMm() {
        return widthMm;
    }

    public int getHeightMm() {
        return heightMm;
    }

    public int getDpi() {
        return dpi;
    }
}
