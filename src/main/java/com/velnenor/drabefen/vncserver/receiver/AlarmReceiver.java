package com.velnenor.drabefen.vncserver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.drabefen.vncserver.service.CommonApiSampleService;

/**
 * Receives the revocation-check alarm set by AcmsRevocationManager and hands it to the Common API
 * service, which runs the check.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.velnenor.drabefen.vncserver.acms.REVOCATION_CHECK".equals(intent.getAction())) {
            Intent check = new Intent(intent.getAction());
            check.setClass(context, CommonApiSampleService.class);
            context.startService(check);
        }
    }
}
