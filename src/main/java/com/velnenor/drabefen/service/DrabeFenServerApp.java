/*
 * Application class that runs ApplicationSetup.init() before the framework's onCreate, creates one
 * ApplicationKeyStore on first request, and builds a device identifier string. getDeviceIdentifier
 * tries the secure ANDROID_ID first, then the Wi-Fi MAC address, then Build.SERIAL, and falls back
 * to "<unknown>" when all are null or empty.
 */
package com.velnenor.drabefen.service;

import android.app.Application;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import unnamed.ApplicationKeyStore;
import unnamed.ApplicationSetup;

public class DrabeFenServerApp extends Application
{
  private ApplicationKeyStore mDAPAttestationSupport;

  public DrabeFenServerApp()
  {
    this.mDAPAttestationSupport = null;
  }

  /**
   * Synchronized so that concurrent first callers share a single instance.
   */
  public synchronized ApplicationKeyStore getDAPAttestationSupport()
  {
    if (this.mDAPAttestationSupport == null)
      this.mDAPAttestationSupport = new ApplicationKeyStore(this);
    return this.mDAPAttestationSupport;
  }

  public String getDeviceIdentifier()
  {
    String identifier = Settings.Secure.getString(getContentResolver(), "android_id");
    if ((identifier == null) || (identifier.equals("")))
    {
      try
      {
        // Any exception here, such as a null Wi-Fi service, leaves the identifier unchanged so
        // that the serial fallback is tried next.
        identifier = ((WifiManager)getSystemService("wifi")).getConnectionInfo().getMacAddress();
      }
      catch (Exception e)
      {
      }
    }
    if ((identifier == null) || (identifier.equals("")))
      identifier = Build.SERIAL;
    String result = "<unknown>";
    if ((identifier != null) && (!(identifier.equals(""))))
      result = identifier;
    return result;
  }

  public void onCreate()
  {
    ApplicationSetup.init();
    super.onCreate();
  }
}
