package unnamed;

/**
 * Concrete ServerHandle adding nothing to its parent.
 */
public class DefaultServerHandle extends ServerHandle {
}
