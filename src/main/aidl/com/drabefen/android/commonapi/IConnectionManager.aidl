package com.drabefen.android.commonapi;

import android.os.Bundle;

interface IConnectionManager {
    Bundle getAudioConnections();
    int getRemoteDisplayConnections();
    boolean isDrabeFenSessionEstablished();
    void unregister();
}
