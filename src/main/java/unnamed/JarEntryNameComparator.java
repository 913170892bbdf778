/*
 * Orders JarEntry objects by name with String.compareTo, and AcmsAppId uses this order to sort
 * archive entries. Objects that are not JarEntry fail the cast.
 */
package unnamed;

import java.util.Comparator;
import java.util.jar.JarEntry;

/**
 * Compare JarEntries by name.
 * 
 */
final class JarEntryNameComparator implements Comparator {
    public int compareEntries(JarEntry entry1, JarEntry entry2) {
        return entry1.getName().compareTo(entry2.getName());
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareEntries((JarEntry) obj1, (JarEntry) obj2);
    }
}
