/*
 * Sends data to a content provider at a fixed URI through ContentResolver.call, picking the
 * provider method by name; each call ignores the Bundle that comes back.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public class GaDataClient {
    private static final Uri GADATA_URI = Uri.parse("content://com.velnenor.drabefen.system.gadataprovider");

    public static void setData(Context context, Bundle bundle) {
        context.getContentResolver().call(GADATA_URI, "set_data", null, bundle);
    }

    public static void incrementData(Context context, String key) {
        // Unlike the other two calls, the key goes as the string argument and no extras Bundle is
        // sent.
        context.getContentResolver().call(GADATA_URI, "increment_data", key, null);
    }

    public static void setGaTestFlag(Context context, Bundle bundle) {
        context.getContentResolver().call(GADATA_URI, "set_ga_test_flag", null, bundle);
    }
}
