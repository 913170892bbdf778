/*
 * Guards a boolean preference that needs READ_PHONE_STATE. Turning it on without that permission
 * starts a permission request and rejects the change.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.preference.Preference;

import com.velnenor.drabefen.vncserver.activity.VncServerPreferenceActivity;

public class PhonePermissionChangeListener implements Preference.OnPreferenceChangeListener {
    public PhonePermissionChangeListener(VncServerPreferenceActivity activity) {
        this.activity = activity;
    }

    final VncServerPreferenceActivity activity;

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean proceed = true;
        // Values that are not Boolean, and switching the preference off, always pass through.
        if (newValue instanceof Boolean) {
            final boolean permission = ((Boolean) newValue).booleanValue();
            if (permission && activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // Returning false leaves the stored value unchanged while the request is pending.
                activity.requestPermissions(new String[]{ Manifest.permission.READ_PHONE_STATE }, 0);
                proceed = false;
            }
        }
        return proceed;
    }

}
