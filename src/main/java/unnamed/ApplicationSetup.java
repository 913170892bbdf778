package unnamed;

import android.os.StrictMode;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

/**
 * Process-wide setup that the Application runs before anything else: on debug builds with
 * DrabeFenServerDebug.STRICT_MODE set, StrictMode reports (logs) every violation of the process.
 */
public class ApplicationSetup {

    public static void init() {
        if (DrabeFenServerDebug.STRICT_MODE && DrabeFenServerDebug.DBG) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }
    }
}
