package com.velnenor.drabefen.service;

/**
 * Action and extra strings shared as constants.
 */
public class DrabeFenIntent
{
  /**
   * This one uses the album namespace, not the drabefen one.
   */
  public static final String ACTION_DRM_PHOTO_PLAYBACK_STATE_UPDATED = "com.velnenor.album.action.ALBUM_PLAYBACK_STATE_UPDATED";
  public static final String ACTION_DRABEFEN_START = "com.velnenor.action.DRABEFEN";
  public static final String EXTRA_DRM_PHOTO_SHOWN = "com.velnenor.album.extra.DRM_PHOTO_SHOWN";
}
