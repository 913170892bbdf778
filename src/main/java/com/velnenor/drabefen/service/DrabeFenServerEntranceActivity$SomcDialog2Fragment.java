/*
 * Shows the dialog that follows a refused permission request: it names the microphone permission
 * group and offers Continue, which opens this app's details page in system settings, or Cancel.
 * However the dialog is closed, onDismiss finishes the host activity and broadcasts the
 * stop-service action to the DrabeFen system package. The orientation recorded in onCreateDialog
 * lets onConfigurationChanged rebuild the body only when the orientation really changes.
 */
package com.velnenor.drabefen.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velnenor.drabefen.server11.R;

public class DrabeFenServerEntranceActivity$SomcDialog2Fragment extends DialogFragment
        implements DialogInterface.OnClickListener {
    /**
     * Orientation the current body view was inflated for; it is 0 until onCreateDialog sets it.
     */
    private int mOrientation = 0;

    public DrabeFenServerEntranceActivity$SomcDialog2Fragment() {
        // Cancelable, unlike the first dialog; a cancel still ends in onDismiss, so it closes the
        // flow the same way Cancel does.
        setCancelable(true);
    }

    public static DrabeFenServerEntranceActivity$SomcDialog2Fragment newInstance() {
        return new DrabeFenServerEntranceActivity$SomcDialog2Fragment();
    }

    private View createDialogBodyView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.runtimepermission_somc_dialog2, null);
        CharSequence groupLabel = PermissionUtil.getPermissionGroupLabel(context.getPackageManager(), "android.permission-group.MICROPHONE");
        if (groupLabel != null) {
            TextView textView = (TextView) view.findViewById(R.id.text_microphone_permission);
            textView.setText(groupLabel);
        }
        return view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -1 is DialogInterface.BUTTON_POSITIVE, so only Continue acts here; Cancel was given a
        // null listener and never reaches this method.
        if (which == -1) {
            Context context = getContext();
            if (context != null) {
                // The package: URI selects this app's own page in the APPLICATION_DETAILS_SETTINGS
                // screen, where the user can grant the permission by hand.
                Uri packageUri = Uri.parse("package:" + context.getPackageName());
                startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(packageUri));
            } else if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", DrabeFenServerEntranceActivity.SUB_TAG + getClass().getSimpleName() + " was detached already");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        // Rebuilding only on an actual orientation change avoids replacing the body for other
        // configuration changes that keep the same orientation.
        if (orientation != this.mOrientation) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                View rootView = dialog.findViewById(R.id.dialog_body);
                // Re-inflating through the old view's context lets resources for the new
                // configuration apply, and replaceViewInParent puts the new body at the same child
                // position.
                View bodyView = createDialogBodyView(rootView.getContext());
                DrabeFenServerEntranceActivity.replaceViewInParent(rootView, bodyView);
            }
            // Updated even when no dialog exists, so the next change is compared against the
            // current orientation.
            this.mOrientation = orientation;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        // Stored here so the first onConfigurationChanged call has a baseline to compare with.
        this.mOrientation = context.getResources().getConfiguration().orientation;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Context dialogContext = builder.getContext();
        String title = getString(R.string.mil_strings_server_dialog_runtimepermission_somc_dialog2_title_txt);
        View bodyView = createDialogBodyView(dialogContext);
        String continueLabel = getString(R.string.mil_strings_server_dialog_runtimepermission_somc_dialog2_continue_btn_txt);
        String cancelLabel = getString(android.R.string.cancel);
        AlertDialog.Builder builderWithTitle = builder.setTitle(title);
        AlertDialog.Builder builderWithView = builderWithTitle.setView(bodyView);
        AlertDialog.Builder builderWithPositive = builderWithView.setPositiveButton(continueLabel, this);
        // A null listener on Cancel only closes the dialog, which still leads through onDismiss.
        AlertDialog.Builder builderWithNegative = builderWithPositive.setNegativeButton(cancelLabel, null);
        return builderWithNegative.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        if (activity != null) {
            // The activity is finished first and then used as the context for the broadcast;
            // setPackage limits delivery to components of the DrabeFen system package.
            activity.finish();
            activity.sendBroadcast(new Intent("com.velnenor.drabefen.intent.action.ACTION_STOP_SERVICE").setPackage("com.velnenor.drabefen.system"));
        } else if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", DrabeFenServerEntranceActivity.SUB_TAG + getClass().getSimpleName() + " was detached already");
        }
    }
}
