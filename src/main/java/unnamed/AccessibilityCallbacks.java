package unnamed;

import android.content.ComponentName;
import android.os.Handler;

/**
 * Passes the accessibility service's callbacks on to a listener on the given handler.
 */
public class AccessibilityCallbacks implements AccessibilityListener
{
	private final AccessibilityListener listener;
	private final Handler handler;

	AccessibilityCallbacks(AccessibilityListener listener, Handler handler) {
		this.listener = listener;
		this.handler = handler;
	}

	@Override
	public void onComponentChanged(final ComponentName comp) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComponentChanged(comp);
			}
		});
	}

	@Override
	public void onSuspendChanged(final boolean value) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSuspendChanged(value);
			}
		});
	}
}
