// Stand-in for the static natives of com.lantarex.dapserver.DapServerSdk (libvncdapserversdk /
// libvncdapserverjni): the check that the error class can carry codes, and error texts.
package com.lantarex.dapserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(DapServerSdk.class)
public class ShadowDapServerSdk {

    /** The error class is usable when it is a Throwable with an int field errorCode. */
    @Implementation
    protected static boolean b(Class cls) {
        if (cls == null || !Throwable.class.isAssignableFrom(cls)) {
            return false;
        }
        try {
            return cls.getField("errorCode").getType() == int.class;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    @Implementation
    protected static String b(int code) {
        return "DAP server error " + code;
    }
}
