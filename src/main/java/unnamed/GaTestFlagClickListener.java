/*
 * Handles clicks on the preference with key somc_ga_test_flag. It reads that preference's stored
 * boolean and hands it in a Bundle to GaDataClient.setGaTestFlag together with the application
 * context.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import com.velnenor.drabefen.vncserver.activity.VncServerPreferenceActivity;

public class GaTestFlagClickListener implements Preference.OnPreferenceClickListener {
    public GaTestFlagClickListener(VncServerPreferenceActivity activity) {
        this.activity = activity;
    }

    final VncServerPreferenceActivity activity;

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final boolean result;

        // Other keys, or a preference without shared preferences, return false so the click is not
        // treated as handled.
        if (preference.getKey().equals("somc_ga_test_flag")) {
            SharedPreferences preferences = preference.getSharedPreferences();
            if (preferences != null) {
                boolean testFlag = preferences.getBoolean("somc_ga_test_flag", false);
                Bundle data = new Bundle();
                data.putBoolean(null, testFlag);
                GaDataClient.setGaTestFlag(activity.getApplicationContext(), data);
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }
}
