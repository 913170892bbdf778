package com.velnenor.drabefen.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionGroupInfo;
import android.util.Log;

import java.util.ArrayList;

public class PermissionUtil {
    private static final String SUB_TAG = PermissionUtil.class.getSimpleName() + "#";

    /**
     * Permissions required for DrabeFen uses.
     */
    private static final String[] PERMISSIONS_DRABEFEN_USES = {
            Manifest.permission.RECORD_AUDIO,
    };

    /**
     * Returns whether every value of the grantResults array is
     * PackageManager.PERMISSION_GRANTED.
     *
     * @param grantResults values returned by onRequestPermissionsResult(int,
     *        String[],
     *        int[]).
     * @return True if all permissions contains
     *         PackageManager.PERMISSION_GRANTED, false otherwise or if the
     *         array is null or empty.
     */
    public static boolean arePermissionsGranted(int[] grantResults) {
        // A null or empty array counts as not granted, so a cancelled permission request is
        // treated as a denial.
        if (grantResults != null && grantResults.length > 0) {
            for (int grantResult : grantResults) {
                // Any single non-granted entry fails the whole set; order of entries does not
                // matter.
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns whether all required DrabeFen uses permissions are granted.
     *
     * @param ctx Context to be used for checking permissions.
     * @return True if all permissions are granted, false otherwise.
     */
    public static boolean arePermissionsGrantedDrabeFenUses(Context ctx) {
        for (String permission : PERMISSIONS_DRABEFEN_USES) {
            // Stops at the first missing permission, so later entries are not checked.
            if (PackageManager.PERMISSION_GRANTED != ctx.checkSelfPermission(permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets what permissions aren't granted for DrabeFen uses.
     *
     * @param ctx Context to be used for checking permissions.
     * @return String[] of permissions that are not granted, or null if all are
     *         granted.
     */
    public static String[] getDeniedPermissionsDrabeFenUses(Context ctx) {
        // Sized to the full list, the most that can ever be denied.
        ArrayList<String> deniedPermissions = new ArrayList<>(PERMISSIONS_DRABEFEN_USES.length);
        for (String permission : PERMISSIONS_DRABEFEN_USES) {
            if (PackageManager.PERMISSION_GRANTED != ctx.checkSelfPermission(permission)) {
                deniedPermissions.add(permission);
            }
        }

        // Null rather than an empty array signals that nothing is missing, so callers must check
        // for null before requesting.
        return deniedPermissions.isEmpty() ? null
                : deniedPermissions.toArray(new String[deniedPermissions.size()]);
    }

    /**
     * Returns the group's display label, or null when the group name is unknown to the package
     * manager.
     */
    public static CharSequence getPermissionGroupLabel(PackageManager pm, String permissionGroup) {
        CharSequence permissionGroupLabel = null;
        try {
            PermissionGroupInfo permInfo = pm.getPermissionGroupInfo(permissionGroup,
                    0);
            // Throws if the returned info is null; only NameNotFoundException is caught here.
            permissionGroupLabel = permInfo.loadLabel(pm);
        } catch (NameNotFoundException e) {
            // The failure is only logged in debug builds; otherwise it is silent and null is
            // returned.
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + e.toString());
            }
        }
        return permissionGroupLabel;
    }
}
