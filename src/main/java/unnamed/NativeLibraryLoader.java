/*
 * Loads the two native DAP server libraries once per loader instance and confirms them through
 * DapServerSdk.isLoadable before marking them loaded. On failure it logs the error together with
 * the device's ABI list and rethrows, leaving loaded false so that a later initialize call tries
 * again. Code outside the class creates a loader only through the constructor that takes a
 * LoaderAccessTag, and loading starts through the static initialize.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;

import com.lantarex.dapserver.DapServerSdk;

import java.util.Arrays;
import java.util.logging.Level;

public class NativeLibraryLoader {
    private boolean loaded = false;

    private NativeLibraryLoader() {
    }

    public NativeLibraryLoader(LoaderAccessTag tag) {
        this();
    }

    public static void initialize(NativeLibraryLoader loader) {
        loader.loadNativeLibraries();
        return;
    }

    @TargetApi(value = 21)
    private static String[] getSupportedAbis() {
        String[] hasAbis;
        try {
            // Read by reflection; if the field is absent or inaccessible, an empty array is logged
            // instead.
            hasAbis = (String[]) Build.class.getField("SUPPORTED_ABIS").get(null);
        } catch (NoSuchFieldException e) {
            hasAbis = new String[0];
        } catch (IllegalAccessException ex) {
            hasAbis = new String[0];
        }

        return hasAbis;
    }

    private static String[] getLegacyAbis() {
        String[] hasAbis;
        String[] array = hasAbis = new String[2];
        array[0] = Build.CPU_ABI;
        array[1] = Build.CPU_ABI2;

        return hasAbis;
    }

    private static String[] getAbis() {
        // API 21 and above reports the full ABI list; earlier versions report the primary and
        // secondary ABI.
        return Build.VERSION.SDK_INT >= 21 ? NativeLibraryLoader.getSupportedAbis() : NativeLibraryLoader.getLegacyAbis();
    }

    private synchronized void loadNativeLibraries() {
        if (!this.loaded) {
            try {
                System.loadLibrary("vncdapserversdk");
                System.loadLibrary("vncdapserverjni");
                if (!DapServerSdk.isLoadable(ErrorCodeException.class)) {
                    // Turning a failed check into UnsatisfiedLinkError sends it through the same
                    // logging and rethrow as a failed library load.
                    throw new UnsatisfiedLinkError("Failed to init");
                } else {
                    this.loaded = true;
                }
            } catch (UnsatisfiedLinkError ex) {
                DapServerSdk.getLogger().log(Level.SEVERE, "Failed to load VNCDAPServerSDK", ex);
                DapServerSdk.getLogger().severe("SUPPORTED_ABIS: " + Arrays.toString(NativeLibraryLoader.getAbis()));
                throw ex;
            }
        }
    }
}
