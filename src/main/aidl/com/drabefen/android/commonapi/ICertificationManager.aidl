package com.drabefen.android.commonapi;

import android.os.Bundle;

interface ICertificationManager {
    Bundle getApplicationCertificationInformation(String entity);
    Bundle getApplicationCertificationStatus();
    String getApplicationCertifyingEntities();
    void unregister();
}
