/*
 * Describes a window by its component, bounds and display id.
 */
package unnamed;

import android.content.ComponentName;
import android.graphics.Rect;

public interface WindowInfo {
    public ComponentName getComponent();

    public Rect getBounds();

    public int getDisplayId();
}
