/*
 * Receiver that, when the user unlocks the device, shows a screen-sleep dialog the service marked
 * as pending. It clears the mark and starts the dialog activity with title and body text packed in
 * a bundle.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velnenor.drabefen.server11.R;
import com.velnenor.drabefen.service.DrabeFenServerDebug;
import com.velnenor.drabefen.vncserver.service.VncServerDialogActivity;
import com.velnenor.drabefen.vncserver.service.VncServerService;

public class UserPresentReceiver extends BroadcastReceiver {
    final VncServerService service;

    public  UserPresentReceiver(VncServerService service) {
        this.service = service;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.USER_PRESENT")) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("VNCService", "mUserPresentReceiver received : " + intent.getAction());
            }
            if (VncServerService.isLcdSleepDialogPending(service)) {
                // The mark is cleared before launching, so later unlocks show nothing until the
                // service sets it again.
                VncServerService.setLcdSleepDialogPending(service,false);
                Intent intentDialog = new Intent(service, VncServerDialogActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("com.velnenor.drabefen.vncserver.service.VncServerDialogActivity.DIALOG_TEXT_KEY", this.service.getString(R.string.mil_strings_server_dialog_lcd_sleep_text_txt));
                bundle.putString("com.velnenor.drabefen.vncserver.service.VncServerDialogActivity.DIALOG_TITLE_TEXT_KEY", this.service.getString(R.string.mil_strings_server_dialog_lcd_sleep_title_txt));
                // Text and title travel in a nested bundle under the DIALOG_DATA key, not as
                // top-level extras.
                intentDialog.putExtra("com.velnenor.drabefen.vncserver.service.VncServerDialogActivity.DIALOG_DATA", bundle);
                // This is Intent.FLAG_ACTIVITY_NEW_TASK, required when a service rather than an
                // activity starts an activity.
                intentDialog.setFlags(268435456);
                this.service.startActivity(intentDialog);
            }
        }
    }
}
