/*
 * Chooses what the device shows when the car home is requested, using the application list from
 * the TmServerDeviceService singleton and the current top task. launchCarHomeApplication returns
 * early when the dummy activity is already on top, when a call is ringing, or when the requested
 * entry carries the dummy priority. Otherwise it scans for drive-certified entries: if the top
 * task's package is one of them, the screen is left alone. Failing that, it starts the launcher
 * activity of the first certified entry with priority 65537 that has one, or else
 * DrabeFenDummyActivity. isDriveCertifiedApp judges each entry by its allow list and the connected
 * client's manufacturer.
 */
package com.velnenor.drabefen.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;

import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

import java.util.List;

import unnamed.AllowEntry;
import unnamed.AppInfo2;
import unnamed.ApplicationManager;
import unnamed.ConnectionInfo;
import unnamed.ConnectionState;

public class DrabeFenVncServerService {

    private static final String SUB_TAG = DrabeFenVncServerService.class.getSimpleName() + "#";
    /**
     * Used for every system service, package query and activity start; both start paths add
     * FLAG_ACTIVITY_NEW_TASK so a non-Activity context works.
     */
    private Context mContext;

    public DrabeFenVncServerService(Context context){
        mContext = context;
    }

    private ActivityManager.RunningTaskInfo getCurrentTaskInfo() {
        ActivityManager objActMgr = (ActivityManager) mContext.getSystemService (Context.ACTIVITY_SERVICE);
        // Takes only the top task; an empty list gives null.
        List<ActivityManager.RunningTaskInfo> tasks = objActMgr.getRunningTasks(1);
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    private boolean isCallRinging() {
        TelephonyManager tm =
            (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

        // Only the ringing state blocks the launch; an off-hook call does not.
        return tm.getCallState() == TelephonyManager.CALL_STATE_RINGING;
    }

    private boolean isDummyApplicationAppInfo(AppInfo2 appInfo) {
        // Compares against one fixed priority value; a null entry, as for a missing key in the
        // list, is not a dummy.
        return (null != appInfo) && (-268369921 == appInfo.getPriority());
    }

    private boolean isDummyApplicationTask(ActivityManager.RunningTaskInfo taskInfo) {
        // The top task is the dummy task when its top activity is DrabeFenDummyActivity.
        return ((null != taskInfo)
                && (taskInfo.topActivity.equals(new ComponentName(mContext, DrabeFenDummyActivity.class))));
    }

    private void launchApplication(ActivityInfo activityInfo) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.setClassName(activityInfo.packageName, activityInfo.name);
        // NEW_TASK lets the start work from a non-Activity context; NO_ANIMATION suppresses the
        // transition animation.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if (DrabeFenServerDebug.DBG) {
            Log.i("DrabeFenServer", SUB_TAG + "launchCarHomeApplication: startActivity[" + i.toString() + "]");
        }
        mContext.startActivity(i);
    }

    private void launchDummyApplication() {
        Intent intent = new Intent(mContext, DrabeFenDummyActivity.class);
        // CLEAR_TOP reuses an existing DrabeFenDummyActivity in its task and removes activities
        // above it rather than stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if (DrabeFenServerDebug.DBG) {
            Log.i("DrabeFenServer", SUB_TAG + "launchDummyApplication: startActivity[" + intent.toString() + "]");
        }
        mContext.startActivity(intent);
    }

    protected ActivityInfo getActivityInfo(AppInfo2 cbk) {
        return getActivityInfo(cbk.getPackageName());
    }

    protected ActivityInfo getActivityInfo(String packageName) {
        PackageManager pm = mContext.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.setPackage(packageName);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> ris = pm.queryIntentActivities(intent, 0);
        // Only the first launcher match is used; a package with no launcher activity, or one that
        // is not installed, gives null.
        if (!ris.isEmpty()) {
            return ris.get(0).activityInfo;
        }
        return null;
    }

    protected ApplicationManager getApplicationManager() {
         return TmServerDeviceService.getInstance().getAppList();
    }

    public boolean isDriveCertifiedApp(AppInfo2 cbk) {

        TmServerDeviceService service = TmServerDeviceService.getInstance();
        ApplicationManager appList = getApplicationManager();
        // Without an application list no entry can be certified.
        if (appList == null) {
            return false;
        }

        // Every check passes the entry to service.addApplication, and a false result rejects it
        // before the allow list is read.
        if (!service.addApplication(cbk)) {
            return false;
        }

        ConnectionInfo allowList = cbk.getAllowList();
        if (allowList == null) {
            return false;
        }

        String connectedClientDevice = null;

        // With no client profile, connectedClientDevice stays null and equalsIgnoreCase(null) is
        // false, so only "CCC" keys can match.
        ConnectionState confClientState = service.getClientProfile();
        if (confClientState != null) {
            connectedClientDevice = confClientState.getManufacturer();
        }

        for (AllowEntry entry : allowList.list) {
            if (entry.key == null) {
                continue;
            }

            // An entry counts when its key is "CCC" or the client's manufacturer, compared without
            // case, and it has at least one value; e.g. key "ccc" with one value returns true,
            // while a key matching neither is skipped.
            if (!entry.key.equalsIgnoreCase("CCC") &&
                    !entry.key.equalsIgnoreCase(connectedClientDevice)) {
                continue;
            }

            if (entry.values == null || entry.values.isEmpty()) {
                continue;
            }

            return true;
        }

        return false;
    }

    public void launchCarHomeApplication(int packageId) {
        ActivityManager.RunningTaskInfo cti = getCurrentTaskInfo();
        // Nothing to do when the dummy activity already holds the top task.
        if (isDummyApplicationTask(cti)) {
            if (DrabeFenServerDebug.DBG) {
                Log.i("DrabeFenServer", SUB_TAG + "launchCarHomeApplication: dummy application already");
            }
            return;
        }

        if (isCallRinging()) {
            if (DrabeFenServerDebug.DBG) {
                Log.i("DrabeFenServer", SUB_TAG + "launchCarHomeApplication: In calling");
            }
            return;
        }

        ApplicationManager applicationList = getApplicationManager();
        SparseArray<AppInfo2> cbkList = null;
        AppInfo2 cbk = null;

        if (applicationList != null) {
            cbkList = applicationList.getApplications();
            // SparseArray.get gives null for an unknown packageId; isDummyApplicationAppInfo
            // treats that as not dummy, so the launch goes on.
            cbk = cbkList.get(packageId);

            if (isDummyApplicationAppInfo(cbk)) {
                if (DrabeFenServerDebug.DBG) {
                    Log.i("DrabeFenServer", SUB_TAG + "launchCarHomeApplication: Switch to Client native UI already[" +
                        ApplicationManager.formatHex(packageId) + "]");
                }
                return;
            }
        }

        ActivityInfo ai = null;

        // Without a top task or an application list the scan is skipped and the dummy activity is
        // started.
        if (cti != null && cbkList != null) {
            for (int i = 0, size = cbkList.size(); i < size; i++) {
                AppInfo2 applicationInfo = cbkList.valueAt(i);
                // The requested entry itself is excluded from the scan.
                if (applicationInfo == cbk) {
                    continue;
                }

                if (!isDriveCertifiedApp(applicationInfo)) {
                    continue;
                }

                // Checked for every certified entry, not just until a candidate is found, so a
                // certified app already on top stays in place even after ai has been set.
                String currentPackage = cti.topActivity.getPackageName();
                if (applicationInfo.getPackageName().equals(currentPackage)) {
                    if (DrabeFenServerDebug.DBG) {
                        Log.i("DrabeFenServer", SUB_TAG + "launchCarHomeApplication: authorized["
                            + currentPackage + "]");
                    }
                    return;
                }

                // Keeps only the first certified entry with this priority that resolves to a
                // launcher activity; if getActivityInfo returns null, a later entry can still fill
                // ai.
                if (ai == null && applicationInfo.getPriority() == 65537) {
                    if (DrabeFenServerDebug.DBG) {
                        Log.i("DrabeFenServer", SUB_TAG + "AppPackageName[" + applicationInfo.getPackageName()
                            + "] AppCategory[" + applicationInfo.getPriority() + "]");
                    }
                    ai = getActivityInfo(applicationInfo);
                }
            }

            // Falls through to the dummy activity when no entry qualified.
            if (ai != null) {
                launchApplication(ai);
                return;
            }
        }

        launchDummyApplication();
    }

}
