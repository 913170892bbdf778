/*
 * Immutable pair of an endpoint name and an integer version.
 */
package unnamed;

public class Endpoint {
    public final String name;
    public final int version;

    public Endpoint(String name, int version) {
        this.name = name;
        this.version = version;
    }
}
