package unnamed;

import android.content.ComponentName;

/**
 * Receives window changes and suspend state from the accessibility service.
 */
public interface AccessibilityListener
{
	void onComponentChanged(ComponentName comp);

	void onSuspendChanged(boolean value);
}
