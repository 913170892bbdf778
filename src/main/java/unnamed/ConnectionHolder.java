/*
 * Holds the primary and secondary device status and a flag recording whether event configuration
 * arrived. Static accessors read and write the fields of the holder passed in.
 */
package unnamed;

public class ConnectionHolder {
    boolean eventConfigReceived;
    private DeviceStatus primary = null;
    private DeviceStatus secondary = null;

    /*package*/ ConnectionHolder() {
    }

    public static DeviceStatus getPrimary(ConnectionHolder holder) {
        return holder.primary;
    }

    /**
     * Returns the value it stored, so a call can be used inline in an expression.
     */
    public static DeviceStatus setSecondary(ConnectionHolder holder,DeviceStatus secondary) {
        holder.secondary = secondary;
        return secondary;
    }

    public static DeviceStatus setPrimary(ConnectionHolder holder, DeviceStatus primary) {
        holder.primary = primary;
        return primary;
    }

    public static DeviceStatus getSecondary(ConnectionHolder holder) {
        return holder.secondary;
    }
}
