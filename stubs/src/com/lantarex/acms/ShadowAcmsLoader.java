// Stand-in for the static native of com.lantarex.acms.AcmsLoader (libvncacmssdk / libvncacmsjni):
// error texts, taken from the app's own ACMS error table.
package com.lantarex.acms;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import unnamed.AcmsException;

@DoNotInstrument
@Implements(AcmsLoader.class)
public class ShadowAcmsLoader {

    @Implementation
    protected static String b(int error) {
        return AcmsException.getErrorMessage(error);
    }
}
