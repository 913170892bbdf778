/*
 * Fixed record of one window's component, bounds and layer, served through the WindowInfo getters.
 * The Rect is held as given, so a caller that changes it changes this record.
 */
package unnamed;

import android.content.ComponentName;
import android.graphics.Rect;

class WindowSnapshot implements WindowInfo {
    final ComponentName component;
    final Rect bounds;
    final int layer;

    WindowSnapshot(ComponentName component, Rect bounds, int layer) {
        this.component = component;
        this.bounds = bounds;
        this.layer = layer;
    }

    @Override
    public ComponentName getComponent() {
        return component;
    }

    @Override
    public Rect getBounds() {
        return bounds;
    }

    /**
     * Reports the layer value passed to the constructor.
     */
    @Override
    public int getDisplayId() {
        return layer;
    }
}
