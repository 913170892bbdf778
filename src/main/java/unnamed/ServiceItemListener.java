package unnamed;

/**
 * Told when the state of a ManagedService changes.
 */
public interface ServiceItemListener {

    void refreshState();
}
