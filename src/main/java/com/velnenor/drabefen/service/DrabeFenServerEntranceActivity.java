/*
 * Runs the runtime permission flow for the DrabeFen server from a dedicated entry activity.
 * onCreate reads the intent action: with no action it closes at once, and with
 * ACTION_REQUEST_PERMISSIONS it looks up the denied permissions. It then either reports success,
 * shows SomcDialog1Fragment to explain first, or requests them directly. The system's answer
 * arrives in onRequestPermissionsResult, which reports success or shows SomcDialog2Fragment. The
 * denied list is kept in mDeniedPermissions so the first dialog's OK button can request it later
 * through requestDeniedPermissions.
 */
package com.velnenor.drabefen.service;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import android.support.v4.content.LocalBroadcastManager;

import java.util.Arrays;

public class DrabeFenServerEntranceActivity extends Activity {

    private static final String TAG_FRAGMENT_DIALOG = "dialog";

    public static final String ACTION_REQUEST_PERMISSIONS = "action_request_permissions";
    public static final String ACTION_NOTIFY_PERMISSIONS_GRANTED = "action_notify_permissions_granted";

    /**
     * Log prefix shared with the dialog fragments, giving lines such as
     * "DrabeFenServerEntranceActivity#onCreate: ...".
     */
    static final String SUB_TAG = DrabeFenServerEntranceActivity.class.getSimpleName() + "#";

    private static final String STOP_SERVICE_BROADCAST_INTENT = "com.velnenor.drabefen.intent.action.ACTION_STOP_SERVICE";

    private static final String DRABEFEN_SYSTEM_PACKAGE_NAME = "com.velnenor.drabefen.system";

    /**
     * Only requestDeniedPermissions issues a request, so onRequestPermissionsResult does not check
     * the code.
     */
    private static final int REQUEST_CODE = 0;

    /* package */ static void replaceViewInParent(View oldView, View newView) {
        // Replaces the view only when it sits in a ViewGroup; a detached view, whose parent is
        // null, is left alone. Reinserting at the old index keeps the order of the siblings.
        ViewParent parent = oldView.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup groupParent = (ViewGroup) parent;
            int index = groupParent.indexOfChild(oldView);
            groupParent.removeViewAt(index);
            groupParent.addView(newView, index);
        }
    }

    /**
     * Set in onCreate and read by requestDeniedPermissions; it stays null when the action is
     * missing or unexpected, or when nothing is denied.
     */
    private String[] mDeniedPermissions = null;

    /**
     * Sends the granted notice through the LocalBroadcastManager and then closes this Activity, since it has
     * nothing left to show.
     */
    private void notifyPermissionsGranted() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_NOTIFY_PERMISSIONS_GRANTED));

        finish();
    }

    private boolean shouldShowRequestPermissionsRationale(String[] permissions) {
        // Becomes true as soon as any permission needs a rationale, and an empty array gives
        // false; for [A, B] where only B needs one, the loop stops at B with true.
        boolean shouldExplain = false;
        for (String permission : permissions) {
            if (shouldShowRequestPermissionRationale(permission)) {
                shouldExplain = true;
                break;
            }
        }
        return shouldExplain;
    }

    private void showNewDialog(DialogFragment newDialogFragment, String tag) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Removing any fragment already under this tag in the same transaction keeps at most one
        // tagged dialog attached.
        Fragment dialogFragment = getFragmentManager().findFragmentByTag(tag);
        if (dialogFragment != null) {
            ft.remove(dialogFragment);
        }

        ft.addToBackStack(null);

        newDialogFragment.show(ft, tag);
    }

    void requestDeniedPermissions() {
        // Needs onCreate to have filled mDeniedPermissions first; the answer comes back through
        // onRequestPermissionsResult.
        requestPermissions(mDeniedPermissions, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", SUB_TAG + "onCreate: " + this + " " + savedInstanceState);
        }

        Intent intent = getIntent();
        String action = intent.getAction();

        // startEmptyActivity sends no action, so this path brings the activity up and closes it
        // again straight away.
        if (action == null) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "Empty Intent, finish Activity immediately");
            }
            finish();
            return;
        }

        if (ACTION_REQUEST_PERMISSIONS.equals(action)) {
            mDeniedPermissions = PermissionUtil.getDeniedPermissionsDrabeFenUses(this);
            // A null result means nothing is denied, so success is reported at once and no dialog
            // is shown.
            if (mDeniedPermissions == null) {
                notifyPermissionsGranted();
            } else {
                if (DrabeFenServerDebug.DBG) {
                    Log.d("DrabeFenServer", SUB_TAG + "Denied permissions: " + Arrays.toString(mDeniedPermissions));
                }

                // The explanation dialog comes first when the system says a rationale is due for
                // any denied permission; otherwise the request goes out directly.
                if (shouldShowRequestPermissionsRationale(mDeniedPermissions)) {
                    showNewDialog(DrabeFenServerEntranceActivity$SomcDialog1Fragment.newInstance(), TAG_FRAGMENT_DIALOG);
                } else {
                    requestDeniedPermissions();
                }
            }
        } else {
            if (DrabeFenServerDebug.DBG) {
                Log.w("DrabeFenServer", SUB_TAG + "Unexpected Intent: " + action);
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", SUB_TAG + "onDestroy: " + this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (DrabeFenServerDebug.DBG) {
            StringBuilder sb = new StringBuilder("onRequestPermissionsResult:");
            // Pairs each permission name with the result at the same index (0 for granted, -1 for
            // denied).
            for (int i = 0; i < permissions.length; i++) {
                sb.append("\n  ").append(permissions[i]).append(" : ").append(grantResults[i]);
            }
            Log.d("DrabeFenServer", SUB_TAG + sb.toString());
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Anything PermissionUtil.arePermissionsGranted does not accept leads to the settings
        // dialog, and the activity stays open until that dialog is dismissed.
        if (PermissionUtil.arePermissionsGranted(grantResults)) {
            notifyPermissionsGranted();
        } else {
            showNewDialog(DrabeFenServerEntranceActivity$SomcDialog2Fragment.newInstance(), TAG_FRAGMENT_DIALOG);
        }
    }

    public static void startActivityRequestPermissions(Context context) {
        // The application context plus FLAG_ACTIVITY_NEW_TASK lets any Context, such as a service,
        // start the activity; SINGLE_TOP and REORDER_TO_FRONT bring an existing instance forward
        // instead of stacking another.
        context.startActivity(new Intent(context.getApplicationContext(), DrabeFenServerEntranceActivity.class)
                .setAction(ACTION_REQUEST_PERMISSIONS)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    /**
     * Start an empty Activity.
     *
     * @param context Context used to start the Activity
     */
    public static void startEmptyActivity(Context context) {
        // No action is set, so onCreate finishes the activity right away.
        context.startActivity(new Intent(context.getApplicationContext(), DrabeFenServerEntranceActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
