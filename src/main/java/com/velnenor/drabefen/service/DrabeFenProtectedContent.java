/*
 * Reads the package of the top activity in the foreground task to decide whether a
 * protected-content player is on screen, and remembers one earlier top package for comparison.
 * isProtectedContentShown delegates to isBlackApp, which checks the top package against five fixed
 * packages. setPreviousApp must be called first, or isCurrentTopAppDifferentFromPreviousApp always
 * returns false.
 */
package com.velnenor.drabefen.service;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DrabeFenProtectedContent
{
  private static final String BLACK_LIST_APP_DTCP = "com.sonyericsson.dlna.dtcpplayer";
  private static final String BLACK_LIST_APP_MOBILETV = "com.velnenor.androidapp.ginga";
  private static final String BLACK_LIST_APP_NOTTV = "jp.co.mmbi.app";
  private static final String BLACK_LIST_APP_ONESEG = "jp.co.sec.aircube.ui.view";
  private static final String BLACK_LIST_APP_ONESEG_FS1SEG = "jp.co.fsi.fs1seg";
  private static final String SUB_TAG = DrabeFenProtectedContent.class.getSimpleName() + "#";
  /**
   * Null until setPreviousApp runs, and set to null again if no task is found at that time.
   */
  private String mPreviousApp = null;

  public DrabeFenProtectedContent(Context context)
  {
  }

  public String getPreviousApp()
  {
    return this.mPreviousApp;
  }

  public String getTopActivityPackageName(Context context)
  {
    // Asks for just the most recent task, whose top activity is the foreground app; returns null
    // when the list is empty.
    List tasks = ((ActivityManager)context.getSystemService("activity")).getRunningTasks(1);
    ActivityManager.RunningTaskInfo taskInfo = tasks.isEmpty() ? null : (ActivityManager.RunningTaskInfo)tasks.get(0);
    String packageName = null;
    if (taskInfo != null)
      packageName = taskInfo.topActivity.getPackageName();
    return packageName;
  }

  public boolean isBlackApp(Context context)
  {
    String topPackageName = getTopActivityPackageName(context);
    if (topPackageName == null)
      return false;
    // The list repeats the five BLACK_LIST_APP_* values. A match is an exact, case-sensitive
    // equals on the top package.
    ArrayList<String> blackList = new ArrayList<String>();
    blackList.add("com.sonyericsson.dlna.dtcpplayer");
    blackList.add("jp.co.sec.aircube.ui.view");
    blackList.add("jp.co.fsi.fs1seg");
    blackList.add("jp.co.mmbi.app");
    blackList.add("com.velnenor.androidapp.ginga");
    Iterator<String> iterator = blackList.iterator();
    while (iterator.hasNext())
    {
      if (topPackageName.equals(iterator.next()))
        return true;
    }
    return false;
  }

  public boolean isCurrentTopAppDifferentFromPreviousApp(ActivityManager activityManager)
  {
    List tasks = activityManager.getRunningTasks(1);
    String currentApp = tasks.isEmpty() ? null : ((ActivityManager.RunningTaskInfo)tasks.get(0)).topActivity.getPackageName();
    boolean different = false;
    // Either package being null gives false, so a missing earlier value never counts as a change.
    // For example, previous "a.b" and current "c.d" give true, while a null previous value gives
    // false.
    if ((currentApp != null) && (this.mPreviousApp != null) && (!(currentApp.equals(this.mPreviousApp))))
      different = true;
    if (DrabeFenServerDebug.DBG)
      Log.i("DrabeFenServer", SUB_TAG + "isCurrentTopAppDifferentFromPreviousApp" + " :Current[" + currentApp + "] Previous[" + this.mPreviousApp + "]" + ", ret[" + different + "]");
    return different;
  }

  public boolean isProtectedContentShown(Context context)
  {
    return isBlackApp(context);
  }

  public void setPreviousApp(Context context)
  {
    // Overwrites the stored package on each call, storing null when no task is returned.
    this.mPreviousApp = getTopActivityPackageName(context);
    if (DrabeFenServerDebug.DBG)
      Log.i("DrabeFenServer", SUB_TAG + "setPreviousApp[" + this.mPreviousApp + "]");
  }
}
