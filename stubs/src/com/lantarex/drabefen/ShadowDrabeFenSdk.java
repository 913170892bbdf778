// Stand-in for the static natives of com.lantarex.drabefen.DrabeFenSdk (libvncmirrorlinkupnpsdk /
// libvncmirrorlinkupnpjni): SDK initialisation and error texts.
package com.lantarex.drabefen;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(DrabeFenSdk.class)
public class ShadowDrabeFenSdk {

    /** Initialisation: the stand-in needs none, so it always succeeds (0). */
    @Implementation
    protected static int f() {
        return 0;
    }

    /** Error text for a result code. */
    @Implementation
    protected static String c(int error) {
        return "DrabeFen UPnP SDK error " + error;
    }
}
