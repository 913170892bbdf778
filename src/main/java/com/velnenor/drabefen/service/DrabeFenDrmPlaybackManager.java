package com.velnenor.drabefen.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

import unnamed.VncServerController;

/**
 * Receiving side of the sticky NOTIFY_DRM_PHOTO_PLAYBACK broadcast that DrmContentPlaybackReceiver
 * relays. It listens only between setup and terminate, i.e. while a DrabeFen connection or audio
 * is active, and then has the VNC server close a DRM photo that starts playing.
 */
public class DrabeFenDrmPlaybackManager implements DrabeFenDrmPlaybackIntent {

    private static final String SUB_TAG = DrabeFenDrmPlaybackManager.class.getSimpleName() + "#";

    private Context mContext = null;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlaying = intent.getBooleanExtra(EXTRA_IS_PLAYING, false);
            if (DrabeFenServerDebug.DBG) Log.i("DrabeFenServer", SUB_TAG + "DRM photo playing[" + isPlaying + "]");
            // A DRM photo may not be mirrored: the VNC server closes the top app, as for the
            // album's DRM_PHOTO_SHOWN (DrmPhotoReceiver) and protected content (MirroringHandler).
            if (isPlaying) {
                VncServerController vncServer = TmServerDeviceService.getVncServer(TmServerDeviceService.getInstance());
                if (vncServer != null) {
                    vncServer.reset();
                }
            }
        }
    };

    /**
     * Starts listening; a second call while set up does nothing.
     */
    public synchronized void setup(Context context) {
        if (mContext == null) {
            mContext = context;
            mContext.registerReceiver(mReceiver, new IntentFilter(ACTION_NOTIFY_DRM_PHOTO_PLAYBACK),
                    Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Stops listening; does nothing when not set up.
     */
    public synchronized void terminate() {
        if (mContext != null) {
            mContext.unregisterReceiver(mReceiver);
            mContext = null;
        }
    }
}
