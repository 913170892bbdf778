/*
 * Builds a non-cancelable explanation dialog that appears before the runtime permission request.
 * It shows a title and body text naming the app, the platform's label for the microphone
 * permission group, and a single OK button. Pressing OK hands control back to the hosting
 * DrabeFenServerEntranceActivity, which then requests its stored list of denied permissions.
 */
package com.velnenor.drabefen.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velnenor.drabefen.server11.R;

public class DrabeFenServerEntranceActivity$SomcDialog1Fragment extends DialogFragment
          implements DialogInterface.OnClickListener
{
        public DrabeFenServerEntranceActivity$SomcDialog1Fragment()
        {
                // Not cancelable, so back or an outside touch can't dismiss it; OK is the only way
                // to leave it.
                setCancelable(false);
        }

        public static DrabeFenServerEntranceActivity$SomcDialog1Fragment newInstance()
        {
                return new DrabeFenServerEntranceActivity$SomcDialog1Fragment();
        }

        private View createDialogBodyView(Context context)
        {
                // Inflated with a null parent because AlertDialog.Builder.setView attaches the
                // view to the dialog itself.
                View view = LayoutInflater.from(context).inflate(R.layout.runtimepermission_somc_dialog1, null);
                TextView textView = (TextView)view.findViewById(R.id.text_body1);
                textView.setText(getString(R.string.mil_strings_server_dialog_runtimepermission_somc_dialog1_body_txt, new Object[] { getString(R.string.mil_strings_app_name_drabefen_txt) }));

                // The group label comes from the package manager so it matches the system's own
                // wording; when PermissionUtil returns null, the text already in the layout stays.
                CharSequence chars = PermissionUtil.getPermissionGroupLabel(context.getPackageManager(), "android.permission-group.MICROPHONE");
                if (chars != null) {
                        TextView view2 = (TextView)view.findViewById(R.id.text_microphone_permission);
                        view2.setText(chars);
                }

                return view;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
                Activity activity = getActivity();
                // Covers both a detached fragment, where getActivity() is null, and a host of
                // another type; in either case nothing is requested, and debug builds only write a
                // log line.
                if ((activity instanceof DrabeFenServerEntranceActivity)){
                        ((DrabeFenServerEntranceActivity)activity).requestDeniedPermissions();
                }else if (DrabeFenServerDebug.DBG){
                        Log.d("DrabeFenServer", DrabeFenServerEntranceActivity.SUB_TAG + getClass().getSimpleName() + " was detached already");
                }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
                Context context = getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The builder's context carries the dialog theme, so the body view is inflated
                // with it to match the dialog's styling.
                Context dialogContext = builder.getContext();
                String title = getString(R.string.mil_strings_server_dialog_runtimepermission_somc_dialog1_title_txt, new Object[] { getString(R.string.mil_strings_app_name_drabefen_txt) });
                View bodyView = createDialogBodyView(dialogContext);
                String okLabel = getString(android.R.string.ok);
                AlertDialog.Builder builderWithTitle = builder.setTitle(title);
                AlertDialog.Builder builderWithView = builderWithTitle.setView(bodyView);
                AlertDialog.Builder builderWithButton = builderWithView.setPositiveButton(okLabel, this);
                return builderWithButton.create();
        }
}
