/*
 * Wraps a Toast so that only one is on screen at a time across all instances. A static flag,
 * guarded by the class lock, is set by show and cleared by ToastLayout when the toast view leaves
 * the window.
 */
package unnamed;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.Toast;

public class OneShotToast {
    /**
     * Shared by every instance and guarded by the OneShotToast.class lock in both show and
     * ToastLayout.
     */
    static boolean shown = false;
    private Context context;
    private Toast toast;

    private OneShotToast(Context context) {
        this.context = context;
    }

    public static OneShotToast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getResources().getText(resId), duration);
    }

    public static OneShotToast makeText(Context context, CharSequence text, int duration) {
        OneShotToast obj = new OneShotToast(context);
        obj.setToast(Toast.makeText(context, text, duration));
        return obj;
    }

    private void setToast(Toast toast) {
        this.toast = toast;
    }

    public void show() {
        synchronized (OneShotToast.class) {
            // A show call made while another toast is displayed is dropped, not queued.
            if (shown) {
                return;
            }
            shown = true;
        }
        // The wrapper layout clears the shown flag once the toast leaves the window
        FrameLayout shim = new ToastLayout(this, this.context);
        shim.addView(this.toast.getView());
        this.toast.setView(shim);
        this.toast.show();
    }
}
