/*
 * Builds, once at class load, a table turning each ServerStatus constant into a case number from 1
 * to 5.
 */
package unnamed;

// Maps ServerStatus ordinals to switch case labels.
public class RfStateSwitchMap {
        /**
         * Indexed by ordinal; a constant with no entry keeps 0 and matches no numbered case.
         */
        public static final int[] rfStates = new int[ServerStatus.values().length];

        static  {
            // Each entry has its own try, so a constant missing at run time skips only that entry.
            try {
                rfStates[ServerStatus.CONNECTING.ordinal()] = 1;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                rfStates[ServerStatus.RUNNING.ordinal()] = 2;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                rfStates[ServerStatus.DISCONNECTED.ordinal()] = 3;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                rfStates[ServerStatus.LISTENING.ordinal()] = 4;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                rfStates[ServerStatus.ERROR.ordinal()] = 5;
            } catch (NoSuchFieldError ignored) {
            }
        }
}
