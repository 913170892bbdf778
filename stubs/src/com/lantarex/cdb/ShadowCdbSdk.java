// Stand-in for the static native of com.lantarex.cdb.CdbSdk (libvnccdbsdk / libvnccdbjni): error
// texts.
package com.lantarex.cdb;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(CdbSdk.class)
public class ShadowCdbSdk {

    @Implementation
    protected static String b(int code) {
        return "CDB error " + code;
    }
}
