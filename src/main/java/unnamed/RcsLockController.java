/*
 * Applies a requested orientation limit through a remote control service call, or through the
 * overlay-based OrientationLock when that call is unavailable or fails. start stores the session,
 * probes whether the service accepts lock requests, and applies any pending limit. setLimit
 * records the limit and applies it at once while a session is set. stop releases the lock and
 * clears the session.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;

import java.util.logging.Level;
import java.util.logging.Logger;

class RcsLockController extends FlowController implements ServiceLifecycle {
    private VncServerImpl host;
    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");
    /**
     * -1 means no lock; 0 and 1 are the limits applyLockState handles, and any other value matches
     * no case there.
     */
    private int lockState = -1;
    private OrientationLock orientationLock;

    // Set while a session is connected.
    private RemoteControlClient session;

    /**
     * Set by probeRcs in start; cleared when a lock call through the service fails, so later
     * limits go straight to the overlay until the next start.
     */
    private boolean rcsAvailable;

    RcsLockController(Context _context, VncServerImpl _host, Looper looper, ActivityMonitorSource _activitymonitor)
    {
        host = _host;
        orientationLock = new OrientationLock(_context, looper, host.getListenerRegistry());
    }

    /**
     * Calls the lockFramebuffer service with version 1 and the given rotation, where -1 releases.
     * Returns null when no session is set or the call throws, and callers treat null as failure.
     */
    private Bundle sendRotation(int locki)
    {
        Bundle result = null;

        RemoteControlClient client = session;
        if (client == null)
        {
            logger.severe("Ignoring rotation change for RCS due to null pointer");
        }
        else
        {
            Bundle args = new Bundle();
            args.putInt("v", 1);
            args.putInt("rotation", locki);
            try
            {
                result = client.callService("com.lantarex.lockFramebuffer", args);
            }
            catch (RemoteControlException ex)
            {
                logger.info("RCS appears to have exited");
            }
            catch (Throwable th)
            {
                logger.log(Level.SEVERE, "Unexpected exception from RCS", th);
            }
        }
        return result;
    }

    /**
     * Case -1 only disables the overlay lock. Case 0 asks the service for getPortraitRotation and
     * otherwise falls back to lockLandscape. Case 1 asks for getLandscapeRotation and otherwise
     * falls back to lockPortrait.
     */
    private void applyLockState()
    {
        switch (lockState)
        {
            case -1:
            {
                orientationLock.disable();
                break;
            }
            case 0:
            {
                if(rcsAvailable)
                {
                    Bundle result = sendRotation(getPortraitRotation());
                    // A null result or a nonzero err turns service support off and drops through
                    // to the overlay fallback.
                    if ((result == null) || (result.getInt("err") != 0))
                    {
                        logger.info("RCS failed to lock, giving up on RCS support");
                        rcsAvailable = false;
                    }
                    else
                    {
                        // Success skips the overlay fallback.
                        break;
                    }
                }
                orientationLock.lockLandscape();
                break;
            }
            case 1:
            {
                if(rcsAvailable)
                {
                    Bundle result = sendRotation(getLandscapeRotation());
                    if ((result == null) || (result.getInt("err") != 0))
                    {
                        logger.info("RCS failed to lock, giving up on RCS support");
                        rcsAvailable = false;
                    }
                    else
                    {
                        break;
                    }
                }
                orientationLock.lockPortrait();
                break;
            }
        }
    }

    /**
     * Releases through the path currently in use: rotation -1 to the service, or disable on the
     * overlay lock.
     */
    private void releaseLock()
    {
        if(rcsAvailable)
        {
            sendRotation(-1);
        }
        else
        {
            orientationLock.disable();
        }
    }

    /**
     * Rotation -1 serves as the probe, and success needs a non-null result whose err is 0. With no
     * session, sendRotation returns null and support is marked off.
     */
    private void probeRcs()
    {
        Bundle result = sendRotation(-1);
        if ((result != null) && (result.getInt("err") == 0))
        {
            logger.info("Using RCS for lock requests");
            rcsAvailable = true;
        }
        else
        {
            logger.info("RCS didn't understand lock request");
            rcsAvailable = false;
        }
    }

    /**
     * A rect wider than tall gives ROTATION_0, so 1920x1080 gives ROTATION_0. 1080x1920 or a null
     * rect gives ROTATION_90.
     */
    private int getPortraitRotation()
    {
        Rect r = host.getDisplayRect();
        int result;
        if ((r != null) && (r.width() > r.height()))
        {
            result = Surface.ROTATION_0;
        }
        else
        {
            result = Surface.ROTATION_90;
        }
        return result;
    }

    /**
     * Opposite of getPortraitRotation: 1920x1080 gives ROTATION_90, while 1080x1920 or a null rect
     * gives ROTATION_0.
     */
    private int getLandscapeRotation()
    {
        Rect r = host.getDisplayRect();
        int result;
        if ((r != null) && (r.width() > r.height()))
        {
            result = Surface.ROTATION_90;
        }
        else
        {
            result = Surface.ROTATION_0;
        }
        return result;
    }

    synchronized void release()
    {
        orientationLock.release();
    }

    /**
     * With no session the limit is only stored, and the next start applies it.
     */
    @Override
    public void setLimit(int limit)
    {
        lockState = limit;
        if (session != null)
        {
            applyLockState();
        }
    }

    @Override
    synchronized public void start(RemoteControlClient _session)
    {
        session = _session;
        // Probing comes first so applyLockState knows which path to use.
        probeRcs();
        if(lockState != -1)
        {
            applyLockState();
        }
    }

    @Override
    synchronized public void stop()
    {
        // Nothing is released when no lock was set. The session is cleared only afterwards because
        // releaseLock may still call the service through it.
        if(lockState != -1)
        {
            releaseLock();
        }
        session = null;
    }
}
