// Stand-in for the platform audio system's stream state (AudioSystem.isStreamActive, a native of the
// phone's audio server), which Robolectric leaves unanswered: the music stream is active while the
// phone plays music, as Robolectric's AudioManager records it (ShadowAudioManager.setIsMusicActive);
// no call is ever active.
package android.media;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

@Implements(AudioSystem.class)
public class ShadowStreamingAudioSystem extends ShadowAudioSystem {

    @Implementation
    protected static boolean isStreamActive(int stream, int inPastMs) {
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE);
        return stream == AudioManager.STREAM_MUSIC && audioManager.isMusicActive();
    }
}
