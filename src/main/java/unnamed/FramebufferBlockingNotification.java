/*
 * Immutable notice holding an application id, a reason code and a unique id, with a toString that
 * prints all three in hex.
 */
package unnamed;

public class FramebufferBlockingNotification {
    private int uniqueId;
    private int applicationUniqueId;
    private int reason;
    
    public FramebufferBlockingNotification(int appId, int r) {
        applicationUniqueId = appId;
        reason = r;
        // Without a uid the unique id defaults to 0, so toString shows 0x0.
        uniqueId = 0;
    }
    
    public FramebufferBlockingNotification(int appId, int r, int uid) {
        uniqueId = uid;
        applicationUniqueId = appId;
        reason = r;
    }
    
    public int getApplicationUniqueId() {
        return applicationUniqueId;
    }
    
    public int getReason() {
        return reason;
    }
    
    public int getUniqueId() {
        return uniqueId;
    }
    
    @Override
    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append("VNCFramebufferBlockingNotification\n");
        // Integer.toHexString treats negatives as unsigned, so an id of -1 prints as 0xffffffff.
        str.append("    - applicationUniqueId = 0x" + Integer.toHexString(applicationUniqueId) + "\n");
        str.append("    - reason              = 0x" + Integer.toHexString(reason) + "\n");
        str.append("    - uniqueId            = 0x" + Integer.toHexString(uniqueId) + "\n");
        return (new String(str));
    }
}
