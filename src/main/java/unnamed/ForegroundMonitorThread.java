/*
 * Polls the Android task list to track which aware app is on top and tells the sessions when that
 * changes. Every 250 ms the run loop finds the top package's entry under the registry lock and
 * compares its session with the one last marked foreground. On a change it sets state 2 on the old
 * session and 1 on the new one, the values its failure logs call background and foreground. The
 * await methods poll until a package reaches or leaves the top.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

class ForegroundMonitorThread extends Thread {
    /**
     * Session last marked foreground; read and written only while holding owner.entries.
     */
    private RemoteSession foreground;
    private final ActivityManager activityManager;

    final ApplicationManager owner;

    public ForegroundMonitorThread(ApplicationManager apm, Context actx) {
        super();
        owner = apm;
        this.activityManager = (ActivityManager) actx
                .getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * n steps by 10 up to 1000, so this sleeps at most 100 times for 10 ms each, about one second;
     * an interrupt ends the wait early.
     */
    public void awaitForeground(String component, RemoteSession session) {
        int n;
        for (n = 0; n < 1000 && !((ActivityManager.RunningTaskInfo) activityManager.getRunningTasks(1).get(0)).topActivity
                .getPackageName().equals(component); n += 10) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Same bound, but waits while component is still the top package.
     */
    public void awaitBackground(String component, RemoteSession session) {
        int n;
        for (n = 0; n < 1000
                && ((ActivityManager.RunningTaskInfo) activityManager.getRunningTasks(1)
                .get(0)).topActivity.getPackageName().equals(component); n += 10) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    @Override
    public void run() {
        while (!Thread.interrupted()) {
            RemoteSession session;
            RemoteSession remote;
            synchronized (owner.entries) {
                String packageName = ((ActivityManager.RunningTaskInfo) activityManager.getRunningTasks(1).get(0)).topActivity
                        .getPackageName();
                ApplicationEntry entry = owner.findAwareByPackage(packageName);
                if (entry != null) {
                    remote = entry.getApp().getSession();
                } else {
                    remote = null;
                }
                session = foreground;
            }
            // The state calls are made outside the lock, so registry users are not held up by
            // server calls.
            if (remote != session) {
                if (session != null) {
                    try {
                        session.setState(2);
                    } catch (ProtocolException e) {
                        if (DrabeFenServerDebug.DBG) {
                            ApplicationManager.logger.warning("Failed to update application status to BACKGROUND");
                        }
                    }
                }

                if (remote != null) {
                    try {
                        remote.setState(1);
                    } catch (ProtocolException e) {
                        if (DrabeFenServerDebug.DBG) {
                            ApplicationManager.logger.warning("Failed to update application status to FOREGROUND");
                        }
                    }
                }

                synchronized (owner.entries) {
                    // Commits only if foreground has not changed since it was read; otherwise the
                    // next poll compares again.
                    if (foreground == session) {
                        foreground = remote;
                    }
                }

            }
            try {
                Thread.sleep(250L);
            } catch (InterruptedException e) {
                break;
            }
        }

    }
}
