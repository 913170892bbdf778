/*
 * Maps a PayloadType to Android audio parameters for playback (direction 2) or capture (direction
 * 1) and asks the platform for the matching minimum buffer size; any other direction throws
 * IllegalArgumentException.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;

public final class AudioFormatUtils {

	public static int getEncoding(PayloadType type) {
		int encoding;

		// Only format 2 gives 16-bit PCM; every other value falls back to 8-bit.
		if (type.getFormat() == 2) {
			encoding = AudioFormat.ENCODING_PCM_16BIT;
		} else {
			encoding = AudioFormat.ENCODING_PCM_8BIT;
		}
		return encoding;
	}

	public static int getChannelMask(PayloadType type, int direction) {
		int channelMask;

		if (direction == 2) {
			// Stereo is chosen only when getBitsPerSample() returns 2; any other value gives mono.
			channelMask = (type.getBitsPerSample() == 2) ? AudioFormat.CHANNEL_OUT_STEREO
					: AudioFormat.CHANNEL_OUT_MONO;
		} else if (direction == 1) {
			channelMask = (type.getBitsPerSample() == 2) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
		} else {
			throw new IllegalArgumentException();
		}

		return channelMask;
	}

	public static int getMinBufferSize(PayloadType type, int direction) {
		int minSize;

		if (direction == 2) {
			minSize = AudioTrack.getMinBufferSize(type.getClockRate(), getChannelMask(type, direction),
					getEncoding(type));
		} else if (direction == 1) {
			minSize = AudioRecord.getMinBufferSize(type.getClockRate(), getChannelMask(type, direction),
					getEncoding(type));
		} else {
			throw new IllegalArgumentException();
		}

		return minSize;
	}

	public static boolean isSupported(PayloadType type, int direction) {
		// AudioTrack and AudioRecord report unsupported parameters with a negative error code, so
		// only a positive size counts as supported.
		return getMinBufferSize(type, direction) > 0;
	}

}
