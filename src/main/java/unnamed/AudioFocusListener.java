/*
 * Records every audio-focus change in the owner's volatile audioFocus field, which blockAudio
 * reads to decide whether focus must be requested again.
 */
package unnamed;

import android.media.AudioManager;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
	final OutboundStream owner;

	AudioFocusListener(OutboundStream o) {
		owner = o;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (DrabeFenServerDebug.DBG) {
			OutboundStream.logger.info(
					new StringBuilder().append("Audio Focus Notification received ").append(Integer.toString(focusChange)).toString());
		}
		// This log runs before the assignment below, so it shows the value being replaced.
		if (DrabeFenServerDebug.DBG) {
			OutboundStream.logger.info(
					new StringBuilder().append("Last Audio Focus: ").append(Integer.toString(owner.audioFocus)).toString());
		}
		owner.audioFocus = focusChange;
	}
}
