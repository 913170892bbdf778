/*
 * Immutable pair of strings: a name and its value.
 */
package unnamed;

/** String pair. */
public class NameValue {
    public final String name;
    public final String value;
    
    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
