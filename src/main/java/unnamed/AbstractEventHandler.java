/*
 * Abstract base for basic event listeners that adds an onMessage which does nothing.
 */
package unnamed;

import android.os.Bundle;

public abstract class AbstractEventHandler implements BasicEventListener {
    public void onMessage(String data, Bundle extras) {

    }
}
