/*
 * Maps a package name to a category value by exact string comparison against a fixed list of
 * names. A listed name gives CAR_MODE, and any other name, including null, gives DEFAULT. Each
 * non-zero category constant sets its own single bit.
 */
package com.velnenor.drabefen.vncserver;

/**
 * The Content Categorizer component maintains a list of package names that can
 * be grouped into Application categories.
 */

public class ContentCategoriser {
    /**
     * DEFAULT is zero, so it sets no bit at all.
     */
    public static final int DEFAULT = 0;

    public static final int TEXT = 0x00000001;

    public static final int VIDEO = 0x00000002;

    public static final int IMAGE = 0x00000004;

    public static final int VECTOR_GRAPHICS = 0x00000008;

    public static final int GRAPHICS_3D = 0x00000010;

    public static final int USER_INTERFACE = 0x00000020;

    public static final int CAR_MODE = 0x00010000;

    /**
     * This value uses the top bit, so as a Java int it is negative; test it by equality or bit
     * mask, never by sign or ordering.
     */
    public static final int MISCELLANEOUS = 0x80000000;

    /**
     * @param activityName package name to categorise
     * @return CAR_MODE for the known car mode packages, DEFAULT otherwise.
     */
    public static int getCategory(String activityName) {
        int category;
        // Every test calls equals on the literal, so a null activityName matches nothing and falls
        // through to DEFAULT rather than throwing. Matching is exact and case-sensitive: a
        // sub-package or a full activity class name under a listed package does not match.
        if ("com.sonyericsson.music".equals(activityName)
                || "com.google.android.apps.maps".equals(activityName)
                || "com.sonyericsson.trackid".equals(activityName)
                || "com.sonyericsson.fmradio".equals(activityName)
                || "com.android.phone".equals(activityName)
                || "com.android.incallui".equals(activityName)
                || "com.sony.snei.mu.phone".equals(activityName)
                || "org.microemu.android.se.appello.lp.WisepilotSE".equals(activityName)
                || "com.android.settings".equals(activityName)
                || "com.sonyericsson.organizer".equals(activityName)
                || "com.sonyericsson.settings".equals(activityName)
                || "com.velnenor.drabefen.manualswitch".equals(activityName)
                || "android".equals(activityName)) {
            category = CAR_MODE;
        } else {
            category = DEFAULT;
        }
        return category;
    }
}
