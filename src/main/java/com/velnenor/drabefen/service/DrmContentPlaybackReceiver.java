package com.velnenor.drabefen.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * BroadcastReceiver that acts as proxy between existing Android media infrastructure and
 * the DrabeFen server. An example of application sending this type of intent is the
 * Album application.
 *
 * Do not implement logic here, instead forward intent to real DrabeFen broadcast receiver
 */
public class DrmContentPlaybackReceiver extends BroadcastReceiver
    implements DrmContentPlaybackIntents, DrabeFenDrmPlaybackIntent {

    private static final String SUB_TAG = DrmContentPlaybackReceiver.class.getSimpleName() + "#";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (DrabeFenServerDebug.DBG) Log.i("DrabeFenServer", SUB_TAG + "onReceive/in");

        if (context != null && intent != null) {

            String action = intent.getAction();

            if (DrabeFenServerDebug.DBG) Log.i("DrabeFenServer", SUB_TAG + "action[" + action + "]");

            //map between the two profiles
            Intent wfdIntent = new Intent();

            if (ACITON_START_DRM_PHOTO_PLAYBACK.equals(action)) {
                wfdIntent.setAction("com.velnenor.tvout.wifidisplay.intent.action.NOTIFY_DRM_PHOTO_PLAYBACK");
                wfdIntent.putExtra("com.velnenor.drabefen.intent.extra.IS_PLAYING", true);
            } else if (ACITON_STOP_DRM_PHOTO_PLAYBACK.equals(action)) {
                wfdIntent.setAction("com.velnenor.tvout.wifidisplay.intent.action.NOTIFY_DRM_PHOTO_PLAYBACK");
                wfdIntent.putExtra("com.velnenor.drabefen.intent.extra.IS_PLAYING", false);
            }

            // Restricting the broadcast to this package keeps it inside the app, where the real
            // receiver does the work.
            wfdIntent.setPackage(context.getPackageName());

            // The broadcast is sticky, so a receiver registered later still sees the last playback
            // state. An unrecognised action sends an intent with no action.
            context.sendStickyBroadcast(wfdIntent);
        }

        if (DrabeFenServerDebug.DBG) Log.i("DrabeFenServer", SUB_TAG + "onReceive/out");

    }

}
