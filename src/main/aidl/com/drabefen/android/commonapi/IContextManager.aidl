package com.drabefen.android.commonapi;

import android.os.Bundle;

interface IContextManager {
    void setAudioContextInformation(boolean sourceProfile, in int[] categories, boolean activeAudio);
    void setFramebufferContextInformation(in List<Bundle> regions, boolean activeFramebuffer);
    void unregister();
}
