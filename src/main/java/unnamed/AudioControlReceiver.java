/*
 * Turns broadcast intents into calls on the owning OutboundStream. A block action forwards the app
 * id, reason and delegate flag to blockAudio. An unblock action forwards the app id to
 * unblockAudio. A reset action stops the stream unless it is already stopped. The owner registers
 * this receiver for these three actions in its constructor.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

class AudioControlReceiver extends BroadcastReceiver {
	final OutboundStream owner;

	AudioControlReceiver(OutboundStream o) {
		owner = o;
	}

	/**
	 * Receive requests from the VNC server to block, unblock or reset audio
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.velnenor.drabefen.vncserver.BLOCK_AUDIO")) {
			if (DrabeFenServerDebug.DBG) {
				OutboundStream.logger.info("Audio Blocking Notification received");
			}
			// Missing extras default to 0 and false; an app id of 0 makes blockAudio and
			// unblockAudio skip their per-app router call.
			int blockAppId = intent.getIntExtra("com.velnenor.drabefen.vncserver.extra.AUDIO_BLOCK_APP_ID", 0);
			int blockReason = intent.getIntExtra("com.velnenor.drabefen.vncserver.extra.AUDIO_BLOCK_REASON", 0);
			boolean blockByDelegate = intent.getBooleanExtra(
					"com.velnenor.drabefen.vncserver.extra.AUDIO_BLOCK_HANDLED_EXTERNALLY", false);
			owner.blockAudio(blockAppId, blockReason, blockByDelegate);
		} else if (intent.getAction().equals("com.velnenor.drabefen.vncserver.UNBLOCK_AUDIO")) {
			if (DrabeFenServerDebug.DBG) {
				OutboundStream.logger.info("Audio Un-Blocking Notification received");
			}
			int unblockAppId = intent.getIntExtra("com.velnenor.drabefen.vncserver.extra.AUDIO_BLOCK_APP_ID", 0);
			owner.unblockAudio(unblockAppId);
		} else if (intent.getAction().equals("com.velnenor.drabefen.vncserver.RESET_AUDIO")) {
			if (DrabeFenServerDebug.DBG) {
				OutboundStream.logger.info("Audio Reset Notification received");
			}
			// The check and the stop both run under the owner's monitor, so the state cannot
			// change between them; stop takes the same monitor again, which is allowed because
			// Java locks are reentrant.
			synchronized (owner) {
				if (owner.state != StreamState.STOPPED) {
					owner.stop();
				}
			}
		}

	}
}
