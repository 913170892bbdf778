package com.drabefen.android.commonapi;

import android.os.Bundle;

interface IDataServicesManager {
    List<Bundle> getAvailableServices();
    void getObject(int serviceId, int objectId);
    void registerToService(int serviceId, int minor, int major);
    void setObject(int serviceId, int objectId, in Bundle data);
    void subscribeObject(int serviceId, int objectId);
    void unregister();
    void unregisterFromService(int serviceId);
    void unsubscribeObject(int serviceId, int objectId);
}
