/*
 * Broadcast receiver that turns screen-off, screen-on and configuration-change intents into work
 * posted to the server's asyncHandler, and logs any other action as severe. Screen changes post a
 * ScreenStateTask whose flag is true when the screen went off. Configuration changes post a
 * ConfigChangedTask. When asyncHandler is null nothing is posted, but screenOn is still updated.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver to listen for screen and configuration events.
 */
public class ScreenReceiver extends BroadcastReceiver
{
    final VncServerImpl server;

    public ScreenReceiver(VncServerImpl server)
    {
        super();
        this.server = server;
    }

    private void scheduleScreenState(boolean isScreenOff)
    {
        if(server.asyncHandler != null)
        	server.asyncHandler.post(new ScreenStateTask(this, isScreenOff));
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        java.lang.String s = intent.getAction();
        if (s.equals((Intent.ACTION_SCREEN_OFF)))
        {
            VncServerImpl.logger.info("Screen is now off");
            server.screenOn = false;
            scheduleScreenState(true);
        }
        else if (s.equals((Intent.ACTION_SCREEN_ON)))
        {
            VncServerImpl.logger.info("Screen is now on");
            // For screen off the flag is cleared before the task is posted; for screen on it is
            // set only after posting.
            scheduleScreenState(false);
            server.screenOn = true;
        }
        else if (s.equals((Intent.ACTION_CONFIGURATION_CHANGED)))
        {
            VncServerImpl.logger.info("Configuration has changed");
            if(server.asyncHandler != null)
            	server.asyncHandler.post(new ConfigChangedTask(this));
        }
        else
        {
            VncServerImpl.logger.severe((new StringBuilder()).append("Unknown action: ").append(s).toString());
        }
    }
}
