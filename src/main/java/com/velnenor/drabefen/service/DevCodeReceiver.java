/*
 * Opens the VNCMobileServer activity when the system delivers the secret-code broadcast. The
 * broadcast's data URI must use the android_secret_code scheme with host 6477675465. Every other
 * intent is ignored.
 */
package com.velnenor.drabefen.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.velnenor.drabefen.vncserver.activity.VNCMobileServer;

/**
 * Broadcast receiver launching VNCMobileServer on receive of the secret code 6477675465.
 */
public class DevCodeReceiver extends BroadcastReceiver {

    private static final String SUB_TAG = DevCodeReceiver.class.getSimpleName() + "#";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", SUB_TAG + "onReceive: " + intent);
        }

        // The action is checked first, because only secret-code broadcasts are expected to carry a
        // data URI with the scheme and host compared below.
        if ("android.provider.Telephony.SECRET_CODE".equals(intent.getAction())) {
            Uri uri = intent.getData();
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // Both scheme and host must match exactly. Any other secret code reaching this
            // receiver is ignored.
            if ("android_secret_code".equals(scheme) && "6477675465".equals(host)) {
                if (DrabeFenServerDebug.DBG) {
                    Log.d("DrabeFenServer", SUB_TAG + "launch VNCMobileServer");
                }

                Intent activityMobile = new Intent(context, VNCMobileServer.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                // receiver's context, not from an activity.
                activityMobile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activityMobile);
            }
        }
    }
}
