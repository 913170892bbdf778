// Stand-in for the static native of com.lantarex.rtp.VncRtpLibrary (libvncrtp): error texts.
package com.lantarex.rtp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(VncRtpLibrary.class)
public class ShadowVncRtpLibrary {

    @Implementation
    protected static String b(int err) {
        return "RTP library error " + err;
    }
}
