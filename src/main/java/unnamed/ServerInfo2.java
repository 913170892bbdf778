package unnamed;

/**
 * Information about the server.
 */
public interface ServerInfo2 {
    /**
     * @return Name
     */
    String getName();

    /**
     * @return Full name
     */
    String getFullName();

    /**
     * @return Description
     */
    String getDescription();

    /**
     * @return Version
     */
    String getVersion();
}
