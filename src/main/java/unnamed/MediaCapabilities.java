/*
 * Immutable set of four integer media and audio capability values plus a payload-type string. It
 * converts to a Bundle and compares by value. EMPTY has all zeros and an empty string.
 */
package unnamed;

import android.os.Bundle;

public class MediaCapabilities implements BundleConvertible {

    public static final MediaCapabilities EMPTY = new MediaCapabilities(0, 0, 0, 0, "");

    public final int mediaAudioOut;
    public final int mediaAudioIn;
    public final int voiceControl;
    public final int phoneAudio;
    public final String payloadTypes;

    public MediaCapabilities(int mediaAudioOut, int mediaAudioIn, int voiceControl,
                             int phoneAudio, String payloadTypes) {
        this.mediaAudioOut = mediaAudioOut;
        this.mediaAudioIn = mediaAudioIn;
        this.voiceControl = voiceControl;
        this.phoneAudio = phoneAudio;
        this.payloadTypes = payloadTypes;
    }

    @Override
    public Bundle toBundle() {
        // Capacity 5 fits the four ints plus the optional string.
        final Bundle b = new Bundle(5);
        b.putInt("MEDIA_AUDIO_OUT", mediaAudioOut);
        b.putInt("MEDIA_AUDIO_IN", mediaAudioIn);
        b.putInt("VOICE_CONTROL", voiceControl);
        b.putInt("PHONE_AUDIO", phoneAudio);
        // A null payloadTypes is left out of the Bundle rather than stored.
        if (payloadTypes != null) {
            b.putString("PAYLOAD_TYPES", payloadTypes);
        }
        return b;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof MediaCapabilities)) {
            return false;
        }
        final MediaCapabilities caps = (MediaCapabilities) o;
        return mediaAudioOut == caps.mediaAudioOut &&
               mediaAudioIn == caps.mediaAudioIn && voiceControl == caps.voiceControl &&
               phoneAudio == caps.phoneAudio &&
               ParcelUtils.equalsSafe(payloadTypes, caps.payloadTypes);
    }

    @Override
    public int hashCode() {
        // A plain sum of the four ints, so swapped values collide: (1,2,0,0) and (2,1,0,0) give
        // the same hash. It stays consistent with equals, because equal objects have equal fields.
        return 0 + mediaAudioOut + mediaAudioIn + voiceControl + phoneAudio +
                ParcelUtils.hashString(payloadTypes);
    }
}
