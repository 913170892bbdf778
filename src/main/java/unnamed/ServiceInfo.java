package unnamed;

/**
 * Service descriptor with an optional version range.
 */
public interface ServiceInfo extends ExtendedSessionListener {
   boolean isEnabled();

   Integer getMinVersion();

   String getName();

   Integer getMaxVersion();
}
