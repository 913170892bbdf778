/*
 * Receives pixel format updates and individual rectangles.
 */
package unnamed;

import android.graphics.Rect;

public interface RectCallback {
    public void onUpdate(PixelFormat3 config);

    public void onRect(Rect rect);
}
