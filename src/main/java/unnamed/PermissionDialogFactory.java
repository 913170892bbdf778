package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.velnenor.drabefen.server11.R;

/**
 * Tells that the developer server switch needs the phone permission, which was denied.
 */
public class PermissionDialogFactory extends DialogFragment {

    public static DialogFragment newInstance() {
        return new PermissionDialogFactory();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_message_runtimepermission_devserver)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
