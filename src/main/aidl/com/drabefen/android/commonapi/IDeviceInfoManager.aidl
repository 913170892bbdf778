package com.drabefen.android.commonapi;

import android.os.Bundle;

interface IDeviceInfoManager {
    Bundle getDrabeFenClientInformation();
    int getDrabeFenSessionVersionMajor();
    int getDrabeFenSessionVersionMinor();
    Bundle getServerVirtualKeyboardSupport();
    void unregister();
}
