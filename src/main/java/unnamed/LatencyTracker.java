/*
 * Measures the time from startSample to finishSample with SystemClock.uptimeMillis, smooths it,
 * and passes a quality value to the ServerThread callback when the smoothed latency moves far
 * enough. The other hooks do nothing.
 */
package unnamed;

import android.os.SystemClock;

import java.util.logging.Logger;

final class LatencyTracker {
    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");

    private static final float MIN_DROP = 0.3f;
    private static final float MAX_LATENCY = 80.0f;

    // Current smoothed value
    private float smoothed = Float.NaN;

    // Smoothed value last passed on to the callback
    private float lastReported = Float.NaN;

    private long startTime;

    private ServerThread callback;

    LatencyTracker(ServerThread _callback)
    {
        callback = _callback;
    }

    private void addSample(int latency)
    {
        if (Float.isNaN(smoothed))
        {
            smoothed = latency;
        }
        else
        {
            // Exponential smoothing with weight 0.05 on the new sample: from 40, a sample of 80
            // gives 0.05*80 + 0.95*40 = 42.
            smoothed = 0.05f * latency + 0.95f * smoothed;
        }

        if (smoothed > MAX_LATENCY)
        {
            smoothed = MAX_LATENCY;
        }

        // While lastReported is NaN this is NaN and both comparisons below are false, so the NaN
        // check decides.
        float deltaFactor = (smoothed - lastReported) / smoothed;

        // Report the first value and any change of more than MIN_DROP in either direction
        if (Float.isNaN(lastReported) ||
          (deltaFactor > MIN_DROP) ||
          (-deltaFactor > MIN_DROP))
        {
            lastReported = smoothed;
            // At the 80 cap quality is 64; a smoothed 50 gives (int)(50*0.8) = 40.
            int quality = (int)(smoothed * 0.8f);
            callback.setQuality(quality);
        }
    }

    void finishSample()
    {
        long currentTime = SystemClock.uptimeMillis();
        long dt = currentTime - startTime;
        // Durations of zero or that do not fit in an int are dropped instead of counted.
        if ((dt > 0) && (dt < 0x7fffffff))
        {
            addSample((int)dt);
        }
    }

    void onBegin()
    {
    }

    void onEnd()
    {
    }

    void startSample(boolean newSeqNo)
    {
        startTime = SystemClock.uptimeMillis();
    }

    void onIdle()
    {
    }

    void onBusy()
    {
    }

    void onSkip()
    {
    }

    void onFlush()
    {
    }

    void resetSmoothing()
    {
        // lastReported is kept, so the next sample restarts smoothing but is only reported if it
        // differs by more than MIN_DROP from the last report.
        smoothed = Float.NaN;
    }
}
