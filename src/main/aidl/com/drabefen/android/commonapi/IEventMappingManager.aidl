package com.drabefen.android.commonapi;

import android.os.Bundle;

interface IEventMappingManager {
    Bundle getEventConfiguration();
    List<Bundle> getEventMappings();
    void unregister();
}
