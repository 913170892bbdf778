/*
 * Callback for a named Android Bundle; implementations match on the name.
 */
package unnamed;

import android.os.Bundle;

public interface BundleListener
{

    public abstract void onBundle(String s, Bundle bundle1);
}
