/*
 * Writes a primary and a secondary status string into the two status TextViews of the given
 * activity. It touches views, so it must run on that activity's UI thread.
 */
package unnamed;

import android.widget.TextView;

import com.velnenor.drabefen.server11.R;
import com.velnenor.drabefen.vncserver.activity.VNCMobileServer;

public class StatusUpdater implements Runnable
{
	final VNCMobileServer activity;

	final String statusText, secondaryStatusText;

	public StatusUpdater(VNCMobileServer activity, String statusText, String secondaryStatusText)
	{
		this.activity = activity;
		this.statusText = statusText;
		this.secondaryStatusText = secondaryStatusText;
	}

	@Override
	public void run()
	{
		TextView primaryStatus = (TextView)activity.findViewById(R.id.status_text);
		primaryStatus.setText(statusText);
		TextView secondaryStatus = (TextView)activity.findViewById(R.id.secondary_status_text);
		// A null secondary text clears the view instead of leaving the previous message visible.
		if(secondaryStatusText == null)
		{
			secondaryStatus.setText("");
		}
		else
		{
			secondaryStatus.setText(secondaryStatusText);			
		}
	}
}
