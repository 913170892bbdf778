/*
 * Adds nothing to BaseRecord. The constructor passes all nine arguments through unchanged and in
 * the same order.
 */
package unnamed;

public class ExtendedRecord extends BaseRecord {

    public ExtendedRecord(String packageName, String version, String name, String description, int state, int versionCode, int size, int flags, int extendedFlags) {
        super(packageName, version, name, description, state, versionCode, size, flags, extendedFlags);
    }
    
}
