package com.drabefen.android.commonapi;

import android.os.Bundle;

interface IDisplayManager {
    Bundle getClientPixelFormat();
    Bundle getDisplayConfiguration();
    void unregister();
}
