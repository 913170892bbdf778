package com.drabefen.android.commonapi;

oneway interface IDeviceStatusListener {
    void onDriveModeChange(boolean value);
    void onNightModeChanged(boolean value);
    void onMicrophoneStatusChanged(boolean value);
}
