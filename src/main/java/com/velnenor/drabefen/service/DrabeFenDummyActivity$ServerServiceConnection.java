/*
 * Connects the dummy activity to the VNC server controller. On connection it stores the controller
 * on the activity, registers a new CallbackHandler as listener, then reads drive mode and status
 * to choose between closing at once, closing after a toast, or showing the error dialog. On
 * disconnection it unregisters the listener and clears both activity fields, so a later onDestroy
 * skips removal.
 */
package com.velnenor.drabefen.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import unnamed.VncServerController;

class DrabeFenDummyActivity$ServerServiceConnection
  implements ServiceConnection
{
  final DrabeFenDummyActivity activity;

  DrabeFenDummyActivity$ServerServiceConnection(DrabeFenDummyActivity activity)
  {
    this.activity = activity;
  }

  public void onServiceConnected(ComponentName name, IBinder service)
  {
    // The IBinder is cast straight to the controller; the listener is registered before the drive
    // mode and status are read.
    this.activity.mServiceInterface = ((VncServerController)service);
    this.activity.mCallbackHandler = new DrabeFenDummyActivity$CallbackHandler(this.activity);
    this.activity.mServiceInterface.setListener(this.activity.mCallbackHandler);
    int driverDistractionAvoidance = this.activity.mServiceInterface.getDriveMode();
    int reason = this.activity.mServiceInterface.getStatus();
    if (DrabeFenServerDebug.DBG)
      Log.i("DrabeFenServer", DrabeFenDummyActivity.SUB_TAG + "onServiceConnected: driverDistractionAvoidance=0x" + Integer.toHexString(driverDistractionAvoidance) + " reason=0x" + Integer.toHexString(reason));
    // A drive mode of 0x20000 with status 32 finishes silently. 0x20000 with any other status, or
    // a drive mode of 0x30000, shows a toast and finishes after a delay. Any other value shows
    // dialog 0, and dismissing or cancelling that dialog finishes the activity.
    if (driverDistractionAvoidance == 131072)
    {
      if (reason == 32)
        this.activity.finish();
      else
        this.activity.showToastAndFinish();
    }
    else if (driverDistractionAvoidance == 196608)
    {
      this.activity.showToastAndFinish();
    }
    else
    {
      this.activity.showDialog(0, null);
    }
  }

  public void onServiceDisconnected(ComponentName name)
  {
    // Either field may still be null if onServiceConnected never ran, so the listener is removed
    // only when both exist.
    if ((this.activity.mServiceInterface != null) && (this.activity.mCallbackHandler != null))
      this.activity.mServiceInterface.removeListener(this.activity.mCallbackHandler);
    this.activity.mServiceInterface = null;
    this.activity.mCallbackHandler = null;
  }
}
