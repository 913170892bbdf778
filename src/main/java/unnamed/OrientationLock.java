/*
 * Forces the screen into portrait or landscape by adding a small non-focusable overlay window with
 * a fixed screenOrientation. lockLandscape and lockPortrait register with the ListenerBase for
 * window results. onResult then checks the last window's activity and posts show or hide messages
 * to an OverlayHandler, which adds or removes the view on the given looper. disable posts a hide
 * and unregisters.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

class OrientationLock implements ResultCallback {
    /**
     * volatile because onResult reads it without this object's lock. It starts null, so the first
     * lock or disable call still posts a hide and unregisters.
     */
    private volatile LockMode mode;
    private WindowManager windowManager;
    private PackageManager packageManager;
    private View view;
    private OverlayHandler handler;
    private WindowManager.LayoutParams layoutParams;
    private ListenerBase listener;

    OrientationLock(Context _context, Looper looper, ListenerBase _listener)
    {
        packageManager = _context.getPackageManager();
        windowManager = (WindowManager) _context.getSystemService(_context.WINDOW_SERVICE);
        listener = _listener;
        view = new View(_context);
        // A width and height of 0 keep the overlay from covering anything, and FLAG_NOT_FOCUSABLE
        // stops it taking key focus.
        layoutParams = new WindowManager.LayoutParams(
                0, 0, 2005,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.OPAQUE);
        layoutParams.gravity = Gravity.TOP;
        handler = new OverlayHandler(looper, windowManager, view, layoutParams);
    }

    private void sendShowMessage(boolean landscape)
    {
        // what 1 means show; arg1 is 1 for landscape and 0 for portrait, as OverlayHandler reads
        // it.
        Message msg = Message.obtain(handler, 1, landscape ? 1 : 0, 0);
        handler.sendMessage(msg);
    }

    private void sendHideMessage()
    {
        // what 2 means hide.
        handler.sendEmptyMessage(2);
    }

    synchronized void release()
    {
        disable();
    }

    /**
     * Called by the context reporter under its own lock, so it takes no lock of this object: disable()
     * holds this object's lock while it unregisters from that reporter.
     */
    @Override
    public void onResult(List windows, int flags)
    {
        if(windows.size() >= 1)
        {
            // Only the last entry in the list is checked.
            WindowInfo _windowinfo = (WindowInfo) windows.get(windows.size() - 1);
            ComponentName componentName = _windowinfo.getComponent();
            try
            {
                ActivityInfo _activityinfo = packageManager.getActivityInfo(componentName, 0);

                // If the activity already declares an allowed orientation the overlay is hidden;
                // otherwise a show is posted for the locked orientation.
                if(mode.allowsOrientation(_activityinfo.screenOrientation))
                {
                    sendHideMessage();
                }
                else
                {
                    sendShowMessage(mode == LockMode.ENABLED_LANDSCAPE);
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // An activity that cannot be found hides the overlay.
                sendHideMessage();
            }
        }
    }

    /**
     * Does nothing if landscape is already locked. Otherwise disable runs first, so its hide
     * message is handled before this show on the same handler.
     */
    synchronized void lockLandscape()
    {
        if(mode != LockMode.ENABLED_LANDSCAPE)
        {
            disable();
            mode = LockMode.ENABLED_LANDSCAPE;
            sendShowMessage(true);
            listener.addListener(this);
        }
    }

    synchronized void lockPortrait()
    {
        if(mode != LockMode.ENABLED_PORTRAIT)
        {
            disable();;
            mode = LockMode.ENABLED_PORTRAIT;
            sendShowMessage(false);
            listener.addListener(this);
        }
    }

    synchronized void disable()
    {
        if(mode != LockMode.DISABLED)
        {
            sendHideMessage();
            mode = LockMode.DISABLED;
            listener.removeListener(this);
        }
    }
}
