package com.velnenor.drabefen.service;

/**
 * Defines the Intent that relays the DRM photo playback state inside the DrabeFen server.
 */
public interface DrabeFenDrmPlaybackIntent {
    /**
     * Action of the sticky intent sent when DRM photo playback starts or stops.
     */
    public static final String ACTION_NOTIFY_DRM_PHOTO_PLAYBACK =
            "com.velnenor.tvout.wifidisplay.intent.action.NOTIFY_DRM_PHOTO_PLAYBACK";
    /**
     * Boolean extra: true while a DRM photo is being played.
     */
    public static final String EXTRA_IS_PLAYING = "com.velnenor.drabefen.intent.extra.IS_PLAYING";
}
