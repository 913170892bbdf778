package com.drabefen.android.commonapi;

import android.os.Bundle;

oneway interface IDataServicesListener {
    void onSubscribeResponse(int serviceId, int objectId, boolean enabled, int minor, int major);
    void onGetDataObjectResponse(int serviceId, int objectId, boolean success, in Bundle data);
    void onRegisterForService(int serviceId, boolean enabled);
    void onAvailableServicesChanged(in List<Bundle> services);
}
