/*
 * Wraps an int features value. toString prints it in hexadecimal, so 255 appears as 0xff.
 */
package unnamed;

public class DeviceStatus {
    private int features;
    
    public DeviceStatus(int f) {
        features = f;
    }
    
    public int getFeatures() {
        return features;
    }
    
    @Override
    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append("VNCDeviceStatus\n");
        str.append("    - features = 0x" + Integer.toHexString(features) + "\n");
        return (new String(str));
    }
}
