package unnamed;

import android.annotation.TargetApi;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.logging.Logger;

public class DrabeFenUpnpNativeLoader {

    private static final Logger log = Logger.getLogger("com.lantarex.mirrorlinkupnpsdk");

    private boolean loaded = false;

    /**
     * Reads Build.SUPPORTED_ABIS through reflection, or an empty array if it is unavailable.
     *
     * @return a list of matching ABIs, in order of preference
     */
    @TargetApi(21)
    private static String[] getSupportedAbis() {
        // Falls back to an empty array when the field cannot be read, so the caller never receives
        // null from the catch paths.
        String[] abis = null;
        try {
            Field field = Build.class.getField("SUPPORTED_ABIS");
            abis = (String[])field.get(null);
        }
        catch (NoSuchFieldException e) {
            abis = new String[] { };
        }
        catch (IllegalAccessException e) {
            abis = new String[] { };
        }

        return abis;
    }

    @SuppressWarnings("deprecation")
    private static String[] getLegacyAbis() {
        return new String[] {
                Build.CPU_ABI,
                Build.CPU_ABI2
        };
    }

    /**
     * Determines the available ABIs, using the new API on 5.0+ and the legacy fields before that.
     *
     * @return a list of matching ABIs, in order of preference
     */
    private static String[] getAbis() {
        // SUPPORTED_ABIS exists only from API 21; older releases expose just CPU_ABI and CPU_ABI2.
        return Build.VERSION.SDK_INT >= 21
                ? getSupportedAbis()
                : getLegacyAbis();
    }

    /**
     * Loads the VNC DrabeFen UPnP SDK native libraries if they haven't been already.
     */
    public synchronized void loadNativeLibraries() {
        // Guarded by synchronized, so concurrent callers load the libraries at most once.
        if (!loaded) {
            try {
                System.loadLibrary("vncmirrorlinkupnpsdk");
                System.loadLibrary("vncmirrorlinkupnpjni");
                loaded = true;
            }
            catch (UnsatisfiedLinkError e) {
                log.severe("Failed to load native libaries, check that the correct shared libraries for the OS ABI are provided in the APK.");
                // The ABI list is logged only for diagnosis; the original error is still rethrown.
                log.severe("SUPPORTED_ABIS: " + Arrays.toString(getAbis()));
                throw e;
            }
        }
    }
}
