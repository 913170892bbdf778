package com.drabefen.android.commonapi;

import android.os.Bundle;

oneway interface IConnectionListener {
    void onRemoteDisplayConnectionChanged(int count);
    void onAudioConnectionsChanged(in Bundle capabilities);
    void onDrabeFenSessionChanged(boolean engaged);
}
