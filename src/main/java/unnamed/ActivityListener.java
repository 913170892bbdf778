package unnamed;

import android.content.ComponentName;

/**
 * Receives the component of the foreground activity from the activity monitor.
 */
interface ActivityListener
{
	void onComponentChanged(ComponentName comp);
}
