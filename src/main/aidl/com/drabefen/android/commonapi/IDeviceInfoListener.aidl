package com.drabefen.android.commonapi;

import android.os.Bundle;

oneway interface IDeviceInfoListener {
    void onDeviceInfoChanged(in Bundle info);
}
