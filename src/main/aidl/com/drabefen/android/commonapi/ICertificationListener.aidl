package com.drabefen.android.commonapi;

oneway interface ICertificationListener {
    void onCertificationStatusChanged();
}
