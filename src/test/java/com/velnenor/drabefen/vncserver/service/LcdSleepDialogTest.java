package com.velnenor.drabefen.vncserver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.velnenor.drabefen.Host;
import com.velnenor.drabefen.server11.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LcdSleepDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void unlock() {
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteControlOnALockedPhoneShowsTheDialogOnceAfterUnlock() {
        VncServerService service = Host.service(VncServerService.class).get();
        unlock();
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        service.onRemoteControlAvailable();
        unlock();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VncServerDialogActivity.class.getName(), started.getComponent().getClassName());
        unlock();
        assertNull(shadowOf(app).getNextStartedActivity());

        VncServerDialogActivity activity = Robolectric.buildActivity(VncServerDialogActivity.class, started).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.mil_strings_server_dialog_lcd_sleep_text_txt), shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.mil_strings_server_dialog_lcd_sleep_title_txt), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
