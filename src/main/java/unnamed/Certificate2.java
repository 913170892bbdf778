package unnamed;

/**
 * Marks a handle to a channel held by the UPnP device.
 */
public interface Certificate2 {
}
