package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/*
 * Checks an input event against a list of filters; matches() returns true if any filter matches it.
 */
public class EventFilter {
    private Vector filters;

    /**
     * Starts with no filters, so matches returns false until filters are added.
     */
    EventFilter() {
        filters = new Vector();
    }

    public boolean matches(boolean isDown, KeyInfo2 kinfo, boolean skipOSes, boolean eventCameFromVNCServerInstance) {
        boolean matches = false;

        // Only the low 32 bits of flags are compared as the key.
        int xkey = (int)kinfo.flags; // Truncate, dropping any top bits
        int flags = 0;

        // Packs the event attributes into bits: 1 for key down, 2 for skipOSes, 4 for an event
        // from a VNC server instance.
        if (isDown) { flags |= 1; }
        if (skipOSes) { flags |= 2;}
        if (eventCameFromVNCServerInstance) { flags |= 4; }

        Enumeration e = filters.elements();
        while (e.hasMoreElements()) {
            IntPairChecker check = (IntPairChecker)(e.nextElement());
            if (check.test(xkey, flags)) {
                matches = true;
                break;
            }
        }

        return matches;
    }
}
