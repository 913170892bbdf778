/*
 * Cancel listener that closes the owning dialog activity when its dialog is cancelled, so the
 * activity does not outlive the dialog.
 */
package unnamed;

import android.content.DialogInterface;

import com.velnenor.drabefen.vncserver.service.VncServerDialogActivity;

public class DialogCancelFinisher implements DialogInterface.OnCancelListener {
    final VncServerDialogActivity activity;

    public DialogCancelFinisher(VncServerDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }

}
