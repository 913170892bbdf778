package com.drabefen.android.commonapi;

import android.os.Bundle;

oneway interface IContextListener {
    void onFramebufferBlocked(int displays, in Bundle region);
    void onFramebufferUnblocked();
    void onAudioBlocked(int remoteDisplays);
    void onAudioUnblocked();
}
