/*
 * Shows developer settings from an XML preference resource and removes the dev-only entries when
 * the debug flag is off. It also handles the result of a permission request. A change listener on
 * the "vnc_drabefen_devserver" switch is given this activity. When permission results reach
 * onRequestPermissionsResult, the switch is checked if every result is granted; otherwise a
 * permission dialog is shown.
 */
package com.velnenor.drabefen.vncserver.activity;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;

import com.velnenor.drabefen.server11.R;
import com.velnenor.drabefen.service.DrabeFenServerDebug;
import com.velnenor.drabefen.service.PermissionUtil;

import unnamed.GaTestFlagClickListener;
import unnamed.PhonePermissionChangeListener;
import unnamed.PermissionDialogFactory;

public class VncServerPreferenceActivity extends PreferenceActivity {
    /**
     * Shows the dialog, replacing any fragment already shown with the same tag.
     */
    private void showDialog(DialogFragment dialog, String tag) {
        // Removing any fragment with the same tag in the same transaction stops two dialogs with
        // one tag from stacking.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        // Putting the transaction on the back stack lets Back undo it, which dismisses the new
        // dialog and restores any fragment removed above.
        ft.addToBackStack(null);
        dialog.show(ft, tag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.dev_preferences);
        PreferenceScreen root = getPreferenceScreen();

        // With DEV_SETTINGS false, the four dev-only entries are removed. The keys here must match
        // those in dev_preferences, because findPreference returns null for a missing key.
        if (!DrabeFenServerDebug.DEV_SETTINGS) {
            root.removePreference(root.findPreference("vnc_drabefen_autosbpconnect"));
            root.removePreference(root.findPreference("somc_vnc_drabefen_dap_blob"));
            root.removePreference(
                    root.findPreference("somc_vnc_drabefen_dap_external_file"));
            root.removePreference(root.findPreference("somc_ga_test_flag"));
        } else {
            root.findPreference("somc_ga_test_flag").setOnPreferenceClickListener(
                    new GaTestFlagClickListener(this));
        }
        // This runs in both branches, so the dev-server switch is always kept and always gets its
        // listener.
        root.findPreference("vnc_drabefen_devserver").setOnPreferenceChangeListener(
                new PhonePermissionChangeListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // arePermissionsGranted returns false for a null or empty array, so a request that comes
        // back with no results shows the dialog instead of checking the switch. Every request code
        // is handled the same way.
        if (PermissionUtil.arePermissionsGranted(grantResults)) {
            Preference pref = getPreferenceScreen().findPreference(
                    "vnc_drabefen_devserver");
            // The instanceof test skips the update when the key is absent or the preference is not
            // a two-state type.
            if (pref instanceof TwoStatePreference) {
                ((TwoStatePreference) pref).setChecked(true);
            }
        } else {
            showDialog(PermissionDialogFactory.newInstance(), "dialog");
        }
    }

}
