package unnamed;

/**
 * The owner handed to a new AcmsRevocationManager; the manager does not use it.
 */
public interface ConfigHolder {
}
