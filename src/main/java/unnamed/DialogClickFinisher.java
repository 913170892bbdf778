/*
 * Click listener that closes the owning dialog activity on any button press; which is ignored, so
 * every button behaves the same.
 */
package unnamed;

import android.content.DialogInterface;

import com.velnenor.drabefen.vncserver.service.VncServerDialogActivity;

public class DialogClickFinisher implements DialogInterface.OnClickListener {
    final VncServerDialogActivity activity;

    public DialogClickFinisher(VncServerDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
