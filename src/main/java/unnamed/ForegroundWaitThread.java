/*
 * Thread that waits for the given app's package to reach the top of the task stack, then records
 * the target status on that app's info.
 */
package unnamed;

import android.app.ActivityManager;

import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

public class ForegroundWaitThread extends Thread {
    final TmServerDeviceService service;

    private AppInfo2 launcher;
    private int targetIndex;

    public ForegroundWaitThread(TmServerDeviceService service,AppInfo2 appInfoExt,int i) {
        super();
        this.service = service;
        launcher = appInfoExt;
        targetIndex = i;
    }

    @Override
    public void run() {
        // Up to 10 checks 100 ms apart, which bounds the wait at about one second.
        int count = 10;
        ActivityManager activityManager = (ActivityManager) this.service.getContext().getSystemService("activity");
        int i = 0;
        while (i < count) {
            String topPackageName = ((ActivityManager.RunningTaskInfo) activityManager.getRunningTasks(1).get(0)).topActivity.getPackageName();
            if (this.launcher.getPackageName().equals(topPackageName)) {
                break;
            }
            try {
                Thread.sleep(100);
                i++;
            } catch (InterruptedException e) {
                // An interrupt returns at once, leaving the status unset.
                return;
            }
        }
        // Reached after a match or after all 10 checks, so the status is set either way.
        this.launcher.setStatus(this.targetIndex);
    }
}
