package org.jssec.android.shared;

import android.content.Context;
import android.os.Build;

public class Utils {

    /**
     * @return true on a build signed with the platform test keys
     */
    public static boolean isTestCertUsed(Context ctx) {
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }
}
