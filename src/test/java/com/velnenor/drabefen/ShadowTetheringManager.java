package com.velnenor.drabefen;

import android.net.TetheringManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's tethering service, which Robolectric lacks (TetheringManager would wait for it
 * forever): this machine tethers no interface.
 */
@Implements(value = TetheringManager.class, isInAndroidSdk = false)
public class ShadowTetheringManager {

    @Implementation
    protected String[] getTetheredIfaces() {
        return new String[0];
    }
}
