/*
 * Build-dependent flags and the log tag. DBG and DEV_SETTINGS are true on eng or userdebug builds,
 * DBG_INSECURE only on eng builds, and the rest are fixed constants.
 */
package com.velnenor.drabefen.service;

import android.os.Build;

public abstract interface DrabeFenServerDebug
{
  public static final boolean DBG = (Build.TYPE.equals("eng")) || (Build.TYPE.equals("userdebug"));
  public static final boolean DBG_DETAIL = false;
  public static final boolean DBG_INSECURE = (DBG) && (Build.TYPE.equals("eng"));
  public static final boolean DEV_SETTINGS = (Build.TYPE.equals("eng")) || (Build.TYPE.equals("userdebug"));
  public static final boolean STRICT_MODE = true;
  public static final String TAG = "DrabeFenServer";
}
