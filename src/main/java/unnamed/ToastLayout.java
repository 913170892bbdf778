/*
 * FrameLayout that wraps a toast's view and clears OneShotToast.shown when detached from its
 * window, so a later show can display again.
 */
package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

class ToastLayout extends FrameLayout {
    final OneShotToast owner;

    ToastLayout(OneShotToast owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Takes the same class lock as show, so the reset and show's check do not interleave.
        synchronized (OneShotToast.class) {
            OneShotToast.shown = false;
        }
    }
}
