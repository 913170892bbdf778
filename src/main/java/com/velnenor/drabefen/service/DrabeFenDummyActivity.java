/*
 * Short-lived activity that records a launch event, binds to VncServerService, and then closes
 * itself in the way the service connection decides: a toast followed by a delayed finish, an
 * immediate finish, or an error dialog whose dismissal finishes it. Its package-private fields
 * mServiceInterface and mCallbackHandler are written by the connection class and cleared in
 * onDestroy. It also finishes whenever it stops without a configuration change, so it does not
 * stay in the background.
 */
package com.velnenor.drabefen.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.velnenor.drabefen.server11.R;
import com.velnenor.drabefen.vncserver.service.VncServerService;

import unnamed.GaDataClient;
import unnamed.OneShotToast;
import unnamed.VncServerController;

public class DrabeFenDummyActivity extends Activity {

    /**
     * Prefix added to log messages by this activity and its helper classes.
     */
    static final String SUB_TAG = DrabeFenDummyActivity.class.getSimpleName() + "#";

    private static final int DIALOG_ID = 0;

    /**
     * Milliseconds between showing the toast and finishing.
     */
    private static final int FINISH_DELAY_WITH_TOAST = 500;

    private DrabeFenDummyActivity$ServerServiceConnection mServiceInterfaceConnection;

    VncServerController mServiceInterface;

    DrabeFenDummyActivity$CallbackHandler mCallbackHandler;

    /**
     * Created with the activity on the main thread and used to post mFinishRunnable there.
     */
    private final Handler mHandler = new Handler();

    private final Runnable mFinishRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the finish if the activity is already finishing, for example because onStop or
            // a VNC callback closed it during the 500 ms delay.
            if (!isFinishing()) {
                if (DrabeFenServerDebug.DBG) {
                    Log.i(DrabeFenServerDebug.TAG, SUB_TAG + "delayed finish");
                }
                finish();
            }
        }
    };

    private static final String GA_BLOCKING_EVENT_NAME = "ga_blocking_event";

    private void pushDummyAppLaunchEvent() {
        // Record the event
        Bundle b = new Bundle();
        b.putBoolean(GA_BLOCKING_EVENT_NAME, true);
        GaDataClient.setData(getApplicationContext(), b);
    }

    final void showToastAndFinish() {
        // The toast uses the application context so it is not tied to this activity's window; the
        // finish follows 500 ms later through mFinishRunnable.
        OneShotToast.makeText(getApplicationContext(),
                R.string.mil_strings_server_dialog_could_not_display_content_text_txt,
                Toast.LENGTH_LONG).show();
        mHandler.postDelayed(mFinishRunnable, FINISH_DELAY_WITH_TOAST);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pushDummyAppLaunchEvent();

        mServiceInterfaceConnection = new DrabeFenDummyActivity$ServerServiceConnection(this);
        Intent bindIntent = new Intent(this, VncServerService.class);
        bindIntent.setAction("com.velnenor.drabefen.vncserver.ACTION_BIND_SERVICE");
        bindIntent.setPackage(getPackageName());
        // Flags 0 omit BIND_AUTO_CREATE, so this bind does not create the service.
        if (!(bindService(bindIntent, mServiceInterfaceConnection, 0))) {
            if (DrabeFenServerDebug.DBG) {
                Log.i(DrabeFenServerDebug.TAG, SUB_TAG + "failed to bind service");
            }
            // Cleared so that onDestroy does not call unbindService for a connection that was
            // never bound.
            mServiceInterfaceConnection = null;
            finish();
            return;
        }
        // Sent only after a successful bind.
        sendBroadcast(new Intent("com.velnenor.drabefen.powersaving.intent.action."
                + "RESUME_TEMPORARY"));

    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Only DIALOG_ID builds the alert. Both the OK button (which dismisses) and a back-press
        // cancel end in finish().
        return (id == DIALOG_ID) ? (new AlertDialog.Builder(this))
                .setTitle(R.string.mil_strings_server_dialog_could_not_display_content_title_txt)
                .setMessage(R.string.mil_strings_server_dialog_could_not_display_content_text_txt)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .create()
                : super.onCreateDialog(id, args);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is unregistered before unbinding so the service stops calling back into
        // this activity; the fields are then set to null for the null checks in
        // onServiceDisconnected.
        if (mServiceInterface != null && mCallbackHandler != null) {
            mServiceInterface.removeListener(mCallbackHandler);
        }
        if (mServiceInterfaceConnection != null) {
            unbindService(mServiceInterfaceConnection);
        }
        mServiceInterface = null;
        mCallbackHandler = null;
        mServiceInterfaceConnection = null;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Finishes when the activity is covered or left. Configuration changes such as rotation
        // are excluded, since in that case the activity is recreated.
        if (!isFinishing() && !isChangingConfigurations()) {
            if (DrabeFenServerDebug.DBG) {
                Log.i(DrabeFenServerDebug.TAG, SUB_TAG + "finish when onStop");
            }
            finish();
        }
    }
}
