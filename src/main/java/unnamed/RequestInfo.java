/*
 * Fixed description of a request region (name, x, y, width, height) plus public, mutable flags and
 * a serviceId.
 */
package unnamed;

import com.lantarex.cdb.CdbSdk;

public class RequestInfo {
    public int flags = 0;
    /**
     * Id of the CDB service of a channel built on this request; set by the native side.
     */
    protected int serviceId;
    private final String name;
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    RequestInfo(int flags, String name, int x, int y, int width, int height) {
        // Only this constructor calls CdbSdk.ensureLoaded; the copy constructor and the public
        // constructor skip it.
        CdbSdk.ensureLoaded();
        this.flags = flags;
        this.name = name;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Copies every field except serviceId, which starts at 0 in the copy.
     */
    protected RequestInfo(RequestInfo requestInfo) {
        this.flags = requestInfo.flags;
        this.name = requestInfo.name;
        this.x = requestInfo.x;
        this.y = requestInfo.y;
        this.width = requestInfo.width;
        this.height = requestInfo.height;
    }

    /**
     * flags keeps its default of 0 here.
     */
    public RequestInfo(String name, int x, int y, int width, int height) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getFlags() {
        return flags;
    }

    public String getName() {
        return name;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
