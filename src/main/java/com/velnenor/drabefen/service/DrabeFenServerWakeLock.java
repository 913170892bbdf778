package com.velnenor.drabefen.service;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wraps a non-reference-counted screen wake lock used by the DrabeFen server.
 *
 * @see android.os.PowerManager.WakeLock
 */
public class DrabeFenServerWakeLock {

    private static final String DRABEFEN_WAKELOCK_TAG = "DrabeFenServerWakeLock";

    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;

    /**
     * Initializes WakeLock and related services.
     *
     * @param context Context object.
     */
    public DrabeFenServerWakeLock(Context context) {
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM keeps the screen on; ACQUIRE_CAUSES_WAKEUP turns it on when acquired, and
        // ON_AFTER_RELEASE lets it stay on briefly after release.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE
                | PowerManager.SCREEN_DIM_WAKE_LOCK, DRABEFEN_WAKELOCK_TAG);
        // Not reference-counted: repeated acquire calls are undone by one release.
        mWakeLock.setReferenceCounted(false);
    }

    /**
     * Acquire the wake lock. May turn the screen on.
     */
    public void acquire() {
        mWakeLock.acquire();
    }

    /**
     * Checks whether the wake lock is currently held.
     */
    public boolean isHeld() {
        return mWakeLock.isHeld();
    }

    /**
     * Release a wake lock.
     */
    public void release() {
        // With no reference counting, a single call drops the lock however many times it was
        // acquired.
        mWakeLock.release();
    }
}
