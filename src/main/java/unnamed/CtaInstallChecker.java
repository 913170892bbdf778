/*
 * Reports whether a fixed package is installed by asking PackageManager for that package's
 * application info.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

public class CtaInstallChecker {
    private static boolean isPackageInstalled(Context context, String pkgName) {
        if (context != null) {
            try {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    // A missing package throws NameNotFoundException, which is caught, so the
                    // method returns false; a null context or manager also gives false.
                    pm.getApplicationInfo(pkgName, 128);
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return false;
    }

    public static boolean isCtaInstalled(Context context) {
        return isPackageInstalled(context, "com.velnenor.cta");
    }
}
