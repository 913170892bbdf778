package unnamed;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Activity monitor source: polls the top task every 250 ms on the given looper while listeners
 * are registered and reports each change of the foreground component.
 */
class ActivityMonitor implements ActivityMonitorSource, Runnable
{
	private final ActivityManager activityManager;
	private final Handler handler;
	private final HashSet listeners = new HashSet();
	private ComponentName top;

	ActivityMonitor(Context context, Looper looper)
	{
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		handler = new Handler(looper);
	}

	@Override
	public boolean isAvailable()
	{
		return activityManager != null;
	}

	@Override
	public synchronized void addListener(ActivityListener listener)
	{
		if (listeners.isEmpty())
			handler.post(this);
		listeners.add(listener);
	}

	@Override
	public synchronized void removeListener(ActivityListener listener)
	{
		listeners.remove(listener);
		if (listeners.isEmpty())
		{
			handler.removeCallbacks(this);
			top = null;
		}
	}

	@Override
	public synchronized void run()
	{
		List tasks = activityManager.getRunningTasks(1);
		ComponentName component = tasks == null || tasks.isEmpty() ? null : ((ActivityManager.RunningTaskInfo) tasks.get(0)).topActivity;
		if (component != null && !component.equals(top))
		{
			top = component;
			for (Iterator i = listeners.iterator(); i.hasNext(); )
				((ActivityListener) i.next()).onComponentChanged(component);
		}
		handler.postDelayed(this, 250L);
	}
}
