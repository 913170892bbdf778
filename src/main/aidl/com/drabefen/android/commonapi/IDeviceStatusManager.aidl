package com.drabefen.android.commonapi;

interface IDeviceStatusManager {
    boolean isInDriveMode();
    boolean isInNightMode();
    boolean isMicrophoneOn();
    boolean setMicrophoneOpen(boolean allowed, boolean listening);
    void unregister();
}
