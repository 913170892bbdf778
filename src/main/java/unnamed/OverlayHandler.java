/*
 * Adds or removes one overlay view with the window manager on the given looper. what 1 adds it
 * with a landscape or portrait screenOrientation chosen by arg1, and what 2 removes it. added
 * tracks whether the view is attached, so a repeated show or hide does nothing.
 */
package unnamed;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

class OverlayHandler extends Handler
{
    private WindowManager windowManager;
    private View view;
    private boolean added;
    private WindowManager.LayoutParams layoutParams;

    OverlayHandler(Looper looper, WindowManager _windowManager, View _view, WindowManager.LayoutParams _layoutParams)
    {
        super(looper);
        windowManager = _windowManager;
        view = _view;
        layoutParams = _layoutParams;
    }

    @Override
    public void handleMessage(Message msg) {

        super.handleMessage(msg);

        if(msg.what == 1)
        {
            // layoutParams changes only while the view is detached, so a show while already shown
            // keeps the old orientation.
            if(!added)
            {
                if (msg.arg1 == 1)
                {
                    layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                else
                {
                    layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }

                windowManager.addView(view, layoutParams);
                added = true;
            }
        }
        else if(msg.what == 2)
        {
            if(added)
            {
                windowManager.removeView(view);
                added = false;
            }
        }
    }
}
