package com.drabefen.android.commonapi;

import android.os.Bundle;

oneway interface IDisplayListener {
    void onPixelFormatChanged(in Bundle format);
    void onDisplayConfigurationChanged(in Bundle configuration);
}
