package com.drabefen.android.commonapi;

import android.os.Bundle;

oneway interface IEventMappingListener {
    void onEventMappingChanged(in Bundle mapping);
    void onEventConfigurationChanged(in Bundle configuration);
}
