package org.jssec.android.shared;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionInfo;

/**
 * Checks that a signature permission is defined by a package signed with the expected certificate
 * (JSSEC Secure Coding Guide helper).
 */
public class SigPerm {

    public static boolean test(Context ctx, String sigPermName, String correctHash) {
        if (correctHash == null) return false;
        correctHash = correctHash.replaceAll(" ", "");
        return correctHash.equals(hash(ctx, sigPermName));
    }

    /**
     * @return the certificate hash of the package defining the permission, or null when the
     *         permission is missing or not a signature permission
     */
    public static String hash(Context ctx, String sigPermName) {
        if (sigPermName == null) return null;
        try {
            PackageManager pm = ctx.getPackageManager();
            PermissionInfo pi = pm.getPermissionInfo(sigPermName, PackageManager.GET_META_DATA);
            if ((pi.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) != PermissionInfo.PROTECTION_SIGNATURE) return null;
            return PkgCert.hash(ctx, pi.packageName);
        } catch (NameNotFoundException e) {
            return null;
        }
    }
}
