package com.velnenor.drabefen.vncserver.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import unnamed.DialogCancelFinisher;
import unnamed.DialogClickFinisher;

/**
 * Shows the dialog whose texts come in the DIALOG_DATA extra, and finishes when it is closed.
 */
public class VncServerDialogActivity extends Activity {
    public static final String DIALOG_DATA = "com.velnenor.drabefen.vncserver.service.VncServerDialogActivity.DIALOG_DATA";
    public static final String DIALOG_TEXT_KEY = "com.velnenor.drabefen.vncserver.service.VncServerDialogActivity.DIALOG_TEXT_KEY";
    public static final String DIALOG_TITLE_TEXT_KEY = "com.velnenor.drabefen.vncserver.service.VncServerDialogActivity.DIALOG_TITLE_TEXT_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getIntent().getBundleExtra(DIALOG_DATA);
        new AlertDialog.Builder(this)
                .setTitle(data.getString(DIALOG_TITLE_TEXT_KEY))
                .setMessage(data.getString(DIALOG_TEXT_KEY))
                .setPositiveButton(android.R.string.ok, new DialogClickFinisher(this))
                .setOnCancelListener(new DialogCancelFinisher(this))
                .show();
    }
}
