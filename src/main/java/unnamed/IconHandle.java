package unnamed;

/**
 * Marks a handle to a resource held by the UPnP device.
 */
public interface IconHandle {
}
