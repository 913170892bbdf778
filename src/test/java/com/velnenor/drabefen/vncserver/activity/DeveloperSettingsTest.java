package com.velnenor.drabefen.vncserver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;

import com.velnenor.drabefen.server11.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeveloperSettingsTest {

    private final String[] phone = { Manifest.permission.READ_PHONE_STATE };

    @Test
    public void devServerSwitchWaitsForThePhonePermission() {
        VncServerPreferenceActivity activity = Robolectric.buildActivity(VncServerPreferenceActivity.class).setup().get();
        PreferenceScreen root = activity.getPreferenceScreen();
        TwoStatePreference devServer = (TwoStatePreference) root.findPreference("vnc_drabefen_devserver");
        assertNotNull(devServer);
        // a user build (Robolectric's Build.TYPE) keeps only the developer server entry
        assertEquals(1, root.getPreferenceCount());
        assertNull(root.findPreference("somc_ga_test_flag"));

        // switching on without the permission asks for it and leaves the switch off
        devServer.performClick(root);
        assertFalse(devServer.isChecked());
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.onRequestPermissionsResult(0, phone, new int[] { PackageManager.PERMISSION_DENIED });
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_message_runtimepermission_devserver),
                shadowOf(dialog).getMessage().toString());
        assertFalse(devServer.isChecked());

        activity.onRequestPermissionsResult(0, phone, new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(devServer.isChecked());
    }
}
