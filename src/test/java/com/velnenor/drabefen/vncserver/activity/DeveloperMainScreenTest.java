package com.velnenor.drabefen.vncserver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.velnenor.drabefen.Host;
import com.velnenor.drabefen.server11.R;
import com.velnenor.drabefen.service.AppListViewerActivity;
import com.velnenor.drabefen.service.DevCodeReceiver;
import com.velnenor.drabefen.vncserver.service.VncServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeveloperMainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String opened(VNCMobileServer activity, int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void secretCodeOpensTheServerStateAndTheMenuReachesTheOtherScreens() {
        Host.serveBinds(VncServerService.class, "com.velnenor.drabefen.vncserver.ACTION_BIND_SERVICE");
        new DevCodeReceiver().onReceive(app, new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://6477675465")));
        Intent started = shadowOf(app).getNextStartedActivity();
        VNCMobileServer activity = Robolectric.buildActivity(VNCMobileServer.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.status_disconnected),
                ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
        assertEquals(AppListViewerActivity.class.getName(), opened(activity, R.string.menu_applist_viewer));
        assertEquals(VncServerServicesActivity.class.getName(), opened(activity, R.string.menu_services));
        assertEquals(VncServerPreferenceActivity.class.getName(), opened(activity, R.string.menu_settings));

        // the service writes its log where the controller says; the menu shows it
        shadowOf(activity).clickMenuItem(R.string.menu_showlog);
        AlertDialog log = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(log).getMessage().toString().contains("Bluetooth audio registered successfully"));

        // no USB NCM interface on this host
        shadowOf(activity).clickMenuItem(R.string.menu_activate_ncm);
        assertEquals(app.getString(R.string.toast_fail_activate_ncm), ShadowToast.getTextOfLatestToast());
    }
}
