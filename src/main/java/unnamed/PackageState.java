/*
 * Holds one package's flags, mask and list of ViewportInfo regions, stored and read by the context
 * tracker.
 */
package unnamed;

import java.util.List;

class PackageState
{

    PackageState(int flags, int mask, List regions)
    {
        this.flags = flags;
        this.mask = mask;
        this.regions = regions;
    }

    final int flags;
    final int mask;
    final List regions;
}
