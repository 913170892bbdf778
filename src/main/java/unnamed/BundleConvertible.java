/*
 * Lets a value object turn itself into an Android Bundle.
 */
package unnamed;

import android.os.Bundle;

public interface BundleConvertible {
    Bundle toBundle();
}
