/*
 * Represents one installed activity as a launchable app entry. It starts that activity on request
 * and returns a URI built from the transport label, the server address and port 5959. The
 * constructor scans up to 200 running tasks once to set the initial status, while isForeground
 * checks only the front task each time it is called. The label is passed through a static
 * replacement table, and the icon is loaded once and cached. Priority and type are the two flag
 * values given to the constructor, returned unchanged.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.ArrayMap;

import java.util.List;
import java.util.logging.Logger;

public class ActivityAppInfo extends BaseAppInfo
{
    private static final Logger LOG2;
    /**
     * Holds one pair: the trademark sign, replaced by "(TM)".
     */
    private static final ArrayMap replacements;
    private Context context;
    protected final ActivityInfo activityInfo;
    protected final PackageManager packageManager;
    protected Drawable icon;
    protected final ActivityManager activityManager;
    /**
     * Set at the start of each buildLaunchUri call, so it changes even when the launch then fails.
     */
    protected String address;
    private int primaryFlags;
    private int secondaryFlags;

    static {
        LOG2 = Logger.getLogger("com.lantarex.drabefen.vnc");
        (replacements = new ArrayMap()).put((Object)"\u2122", (Object)"(TM)");
    }

    public ActivityAppInfo(final int primaryFlags, final int secondaryFlags, final ConnectionInfo details, final Context context, final ActivityManager activityManager, final ActivityInfo activityInfo, final PackageManager packageManager, final AppHost appHost) {
        super(appHost);
        this.activityInfo = activityInfo;
        this.setDetails(details);
        this.packageManager = packageManager;
        this.activityManager = activityManager;
        this.context = context;
        this.primaryFlags = primaryFlags;
        this.secondaryFlags = secondaryFlags;
        // Only the first task whose top activity is in this package counts: status 1 if it is the
        // front task, 2 if it lies further back. With no match the status is left as the base
        // class set it.
        final List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(200);
        for (final ActivityManager.RunningTaskInfo runningTaskInfo : runningTasks) {
            if (runningTaskInfo.numRunning > 0 && runningTaskInfo.topActivity.getPackageName().equals(this.activityInfo.packageName)) {
                if (runningTasks.indexOf(runningTaskInfo) == 0) {
                    this.setStatus(1);
                    break;
                }
                this.setStatus(2);
                break;
            }
        }
    }

    /**
     * Applies each pair in index order and replaces every occurrence, so a label ending in the
     * trademark sign comes back ending in "(TM)".
     */
    private static String applyReplacements(String text) {
        for (int size = ActivityAppInfo.replacements.size(), i = 0; i < size; ++i) {
            text = text.replace((CharSequence)ActivityAppInfo.replacements.keyAt(i), (CharSequence)ActivityAppInfo.replacements.valueAt(i));
        }
        return text;
    }

    private void recordLaunch() {
        GaDataClient.incrementData(this.context, "ga_launch_somc_app");
    }

    @Override
    public String buildLaunchUri(final int id, final ConnectionState connectionState, final String clientAddress, final String serverAddress) {
        this.address = serverAddress;
        this.recordLaunch();
        String string = null;
        if (!this.isForeground()) {
            final Intent intent = new Intent();
            intent.setAction("android.intent.action.MAIN");
            intent.setClassName(this.activityInfo.packageName, this.activityInfo.name);
            // 268500992 is 0x10010000, FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_NO_ANIMATION; NEW_TASK
            // is needed to start from a non-activity context.
            intent.addFlags(268500992);
            try {
                this.context.startActivity(intent);
            }
            catch (ActivityNotFoundException ex) {
                // A missing activity gives null instead of a URI, so callers must handle null; an
                // app already in front skips the start and still gets a URI.
                return string;
            }
        }
        string = this.getLabel() + "://" + this.address + ":" + 5959;
        return string;
    }

    @Override
    public boolean checkAccess(final int id, final ConnectionState connectionState) {
        boolean started = true;
        // Moves this app out of the front by starting the home screen. The result is false only
        // when no home activity could be started, and true when the app was not in front.
        if (this.isForeground()) {
            final Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.HOME");
            intent.addFlags(268500992);
            try {
                this.context.startActivity(intent);
            }
            catch (ActivityNotFoundException ex) {
                started = false;
            }
        }
        return started;
    }

    public boolean isForeground() {
        // A list of at most one task puts any match at index 0, so this is true exactly when the
        // front task's top activity is in this package and the task has running activities.
        final List<ActivityManager.RunningTaskInfo> runningTasks = this.activityManager.getRunningTasks(1);
        for (final ActivityManager.RunningTaskInfo runningTaskInfo : runningTasks) {
            if (runningTaskInfo.numRunning > 0 && runningTaskInfo.topActivity.getPackageName().equals(this.activityInfo.packageName)) {
                return runningTasks.indexOf(runningTaskInfo) == 0;
            }
        }
        return false;
    }

    @Override
    public String getPackageName() {
        return this.activityInfo.packageName;
    }

    @Override
    public String getComponentName() {
        return applyReplacements(this.activityInfo.loadLabel(this.packageManager).toString());
    }

    @Override
    public int getPriority() {
        return this.primaryFlags;
    }

    @Override
    public int getType() {
        return this.secondaryFlags;
    }

    @Override
    public Drawable getIcon() {
        // Loaded on first call and cached; an activity without its own icon resource (icon 0)
        // falls back to its application's icon.
        if (this.icon == null) {
            if (this.activityInfo.icon == 0) {
                this.icon = this.activityInfo.applicationInfo.loadIcon(this.packageManager);
            }
            else {
                this.icon = this.activityInfo.loadIcon(this.packageManager);
            }
        }
        return this.icon;
    }
}
