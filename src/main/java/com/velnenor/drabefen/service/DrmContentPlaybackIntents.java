package com.velnenor.drabefen.service;

/**
 * Defines Intent of DRM Content Playback
 */
public interface DrmContentPlaybackIntents {
    /**
     * Action of the intent broadcast when DRM photo playback starts.
     */
    public static final String ACITON_START_DRM_PHOTO_PLAYBACK =
            "com.sonyericsson.album.action.internal.START_DRM_PLAYBACK";
    /**
     * Action of the intent broadcast when DRM photo playback stops.
     */
    public static final String ACITON_STOP_DRM_PHOTO_PLAYBACK =
            "com.sonyericsson.album.action.internal.STOP_DRM_PLAYBACK";
}
