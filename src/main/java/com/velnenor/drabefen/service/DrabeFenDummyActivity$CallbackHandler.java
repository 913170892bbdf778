/*
 * Listens for VNC server events on behalf of a DrabeFenDummyActivity and closes that activity when
 * the session ends, reports an error, or the device status enters certain modes. Only
 * deviceStatusChangedCb, disconnectedCb and errorCb act, each by calling finish() on the activity
 * given to the constructor; every other listener method is empty. The service connection creates
 * and registers an instance once bound, and the instance is removed on service disconnect or
 * activity destroy.
 */
package com.velnenor.drabefen.service;

import android.graphics.Rect;
import android.util.Log;

import java.util.Map;

import unnamed.AudioBlockingEvent;
import unnamed.BaseRecord;
import unnamed.ClientDisplayConfiguration;
import unnamed.ExtendedRecord;
import unnamed.FramebufferBlockingNotification;
import unnamed.PixelFormat3;
import unnamed.VncServerListener;

class DrabeFenDummyActivity$CallbackHandler implements VncServerListener
{
  /**
   * Activity that the callbacks finish; set once in the constructor.
   */
  final DrabeFenDummyActivity activity;

  DrabeFenDummyActivity$CallbackHandler(DrabeFenDummyActivity activity)
  {
    this.activity = activity;
  }

  public void audioBlockingNotificationReceived(AudioBlockingEvent ev)
  {
  }

  public void clientEventConfigReceivedCb(ExtendedRecord eventConfig)
  {
  }

  public void connectedCb(String remoteAddress)
  {
  }

  public void connectingCb()
  {
  }

  public void deviceStatusChangedCb(int status)
  {
    // Keeps only bits 16 and 17, leaving four possible values: 0 and 0x30000 (196608) keep the
    // activity open, while 0x10000 or 0x20000 finish it. For example, status 0x20005 masks to
    // 0x20000 and finishes.
    switch (status & 0x30000)
    {
    case 0:
    case 196608:
      return;
    default:
      if (DrabeFenServerDebug.DBG)
        Log.i("DrabeFenServer", DrabeFenDummyActivity.SUB_TAG + "finish when switched to drive mode");
      this.activity.finish();
    }
  }

  public void disconnectedCb()
  {
    if (DrabeFenServerDebug.DBG)
      Log.i("DrabeFenServer", DrabeFenDummyActivity.SUB_TAG + "finish when VNC disconnected");
    this.activity.finish();
  }

  public void displayConfigurationUpdatedCb(ClientDisplayConfiguration config, Rect rect)
  {
  }

  public void errorCb(int errorCode)
  {
    if (DrabeFenServerDebug.DBG)
      Log.i("DrabeFenServer", DrabeFenDummyActivity.SUB_TAG + "finish when VNC error");
    this.activity.finish();
  }

  public void eventMappingAddedCb(int eventType, int eventId)
  {
  }

  public void fbBlockingNotificationReceivedCb(Rect rect, FramebufferBlockingNotification notification)
  {
  }

  public void fbUnblockedCb(int reason)
  {
  }

  public void listeningCb(String deviceAddress)
  {
  }

  public void pixelFormatUpdatedCb(PixelFormat3 format)
  {
  }

  public void runningCb()
  {
  }

  public void sendingInitialEventMappingCb(Map map)
  {
  }

  public void serverEventConfigSentCb(BaseRecord eventConfig)
  {
  }

  public void updateUiCb()
  {
  }
}
