/*
 * Orientation lock modes; allowsOrientation tells whether an activity's declared screenOrientation
 * already fits the mode.
 */
package unnamed;

import android.content.pm.ActivityInfo;

enum LockMode
{
    DISABLED,
    ENABLED_LANDSCAPE,
    ENABLED_PORTRAIT;

    /**
     * Takes an ActivityInfo screenOrientation constant. ENABLED_PORTRAIT accepts portrait, reverse
     * portrait and sensor portrait; the landscape branch accepts the three landscape variants. Any
     * other value, such as unspecified or full sensor, returns false.
     */
    boolean allowsOrientation(int orientation)
    {
        int screenOrientationPortrait = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        int screenOrientationReversePortrait = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        int screenOrientationSensorPortrait = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        int screenOrientationLandscape = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        int screenOrientationReverseLandscape = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        int screenOrientationSensorLandscape = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        int screenOrientationNoSensor = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;

        // Any mode other than ENABLED_PORTRAIT, DISABLED included, uses the landscape set below.
        if(this == ENABLED_PORTRAIT)
        {
            // NOSENSOR and LOCKED are accepted in both branches.
            if((orientation == screenOrientationPortrait) ||
                (orientation == screenOrientationReversePortrait) ||
                (orientation == screenOrientationSensorPortrait) ||
                (orientation == screenOrientationNoSensor) ||
                (orientation == ActivityInfo.SCREEN_ORIENTATION_LOCKED))
            {
                return true;
            }

            return false;
        }
        else
        {
            if((orientation == screenOrientationLandscape) ||
               (orientation == screenOrientationReverseLandscape) ||
               (orientation == screenOrientationSensorLandscape) ||
                (orientation == screenOrientationNoSensor) ||
                (orientation == ActivityInfo.SCREEN_ORIENTATION_LOCKED))
            {
                return true;
            }

            return false;
        }
    }
}
