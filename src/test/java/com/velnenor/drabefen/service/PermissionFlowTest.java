package com.velnenor.drabefen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.velnenor.drabefen.server11.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<DrabeFenServerEntranceActivity> open() {
        DrabeFenServerEntranceActivity.startActivityRequestPermissions(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(DrabeFenServerEntranceActivity.class, started).setup();
    }

    @Test
    public void deniedMicrophoneShowsTheSettingsDialogAndStopsTheService() {
        DrabeFenServerEntranceActivity activity = open().get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.onRequestPermissionsResult(0, new String[] { Manifest.permission.RECORD_AUDIO },
                new int[] { PackageManager.PERMISSION_DENIED });
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.mil_strings_server_dialog_runtimepermission_somc_dialog2_continue_btn_txt),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(dialog.findViewById(R.id.text_microphone_permission) instanceof TextView);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
        Intent stop = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.velnenor.drabefen.intent.action.ACTION_STOP_SERVICE", stop.getAction());
    }

    @Test
    public void grantedMicrophoneIsAnnouncedLocally() {
        List<Intent> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(DrabeFenServerEntranceActivity.ACTION_NOTIFY_PERMISSIONS_GRANTED));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        DrabeFenServerEntranceActivity activity = open().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, heard.size());
        assertTrue(activity.isFinishing());
    }
}
