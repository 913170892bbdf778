/*
 * Decides when certificate revocation checks run and keeps the attached ACMS client's settings in
 * step with two preferences. setTimeout chooses between a one-shot alarm and a check on every
 * connection. open then starts a check when that flag is set or the stored next-check time has
 * passed, and close stops it. addListener configures a new client from the pending pairs and the
 * preferences and registers for preference changes. onSharedPreferenceChanged forwards those
 * changes to the current client until removeListener unregisters it. commonApiService stays null
 * until setService is called, and most methods dereference it.
 */
package unnamed;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.velnenor.drabefen.service.DrabeFenServerApp;
import com.velnenor.drabefen.service.DrabeFenServerDebug;
import com.velnenor.drabefen.vncserver.receiver.AlarmReceiver;
import com.velnenor.drabefen.vncserver.service.CommonApiSampleService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Schedules certificate revocation checks and configures the ACMS client from the preferences.
 */
public class AcmsRevocationManager implements SharedPreferences.OnSharedPreferenceChangeListener, NamedSessionHandler {

    /**
     * Private no-argument constructor, reached only through this() from the public constructor.
     */
    private AcmsRevocationManager() { }

    /**
     * The service used as context.
     */
    private CommonApiSampleService commonApiService = null;

    /**
     * Creates new manager
     * @param parentInstance
     */
    public AcmsRevocationManager(ConfigHolder parentInstance) {
        // The parentInstance argument is not kept, so the manager gets its context only through
        // setService.
        this();
    }

    /**
     * Pairs whose second values are passed to a newly added client.
     */
    private Vector pendingPairs = null;

    /**
     * Lazily created repository.
     */
    private Repository certificateStore = null;

    /**
     * This is true, if a revocation check shall happen on every connection.
     */
    private boolean checkOnEveryConnection = false;

    /**
     * The current ACMS client, or null.
     */
    private CertificateAuthority acmsClient = null;

    /**
     * Sets the alarm for the next certificates revocation check
     * @param milis
     */
    private void scheduleRevocationCheck(long milis) {
        // Component, action and package must match those in cancelRevocationCheck so both build an
        // equal PendingIntent; otherwise cancel would not find this alarm.
        Intent scheduleIntent = new Intent(commonApiService, AlarmReceiver.class);
        scheduleIntent.setAction("com.velnenor.drabefen.vncserver.acms.REVOCATION_CHECK");
        scheduleIntent.setPackage(commonApiService.getPackageName());
        // Request code 0 is reused on each call, so setting the alarm again replaces the earlier
        // one for the same PendingIntent instead of adding a second.
        PendingIntent pi = PendingIntent.getBroadcast(commonApiService, 0, scheduleIntent, 0);
        AlarmManager am = (AlarmManager) commonApiService.getSystemService(Context.ALARM_SERVICE);
        // Elapsed realtime counts from boot, sleep included, and the wakeup type wakes the device;
        // for example milis 3600000 fires one hour after this call.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + milis, pi);
    }

    /**
     * Cancels the future revocation checks.
     */
    private void cancelRevocationCheck() {
        Intent scheduleIntent = new Intent(commonApiService, AlarmReceiver.class);
        scheduleIntent.setAction("com.velnenor.drabefen.vncserver.acms.REVOCATION_CHECK");
        scheduleIntent.setPackage(commonApiService.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(commonApiService, 0, scheduleIntent, 0);
        AlarmManager am = (AlarmManager) commonApiService.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    @Override
    public synchronized Repository getStatus() {
        // Created on first use under the method's lock, so concurrent callers share one instance.
        if (certificateStore == null) {
            certificateStore = CredentialStoreHolder.getInstance(commonApiService);
        }
        return certificateStore;
    }

    @Override
    public void setTimeout(long timeout) {
        // A timeout of 0 means a check on every connection; the alarm is cancelled only on the
        // switch into that mode, so repeated zero calls do nothing more.
        if (timeout == 0) {
            if (DrabeFenServerDebug.DBG) {
                CommonApiSampleService.getLogger().info("Certificate checks will happen on every UPnP connection");
            }
            if (!checkOnEveryConnection) {
                cancelRevocationCheck();
                checkOnEveryConnection = true;
            }
        } else {
            if (DrabeFenServerDebug.DBG) {
                // Splits the delay into hours, minutes and seconds; for 3723000 ms that gives 1,
                // 62 - 60 = 2 and 3723 - 3720 = 3, logged as 01:02:03. Hours do not wrap, so
                // 90000000 ms shows 25:00:00.
                CommonApiSampleService.getLogger().info("Next certificates check will occur in " +
                        String.format("%02d:%02d:%02d",
                                TimeUnit.MILLISECONDS.toHours(timeout),
                                TimeUnit.MILLISECONDS.toMinutes(timeout) -
                                        TimeUnit.HOURS.toMinutes(
                                                TimeUnit.MILLISECONDS.toHours(timeout)),
                                TimeUnit.MILLISECONDS.toSeconds(timeout) -
                                        TimeUnit.MINUTES.toSeconds(
                                                TimeUnit.MILLISECONDS.toMinutes(timeout))));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                Date d = new Date(System.currentTimeMillis() + timeout);
                CommonApiSampleService.getLogger().info("  the time: " + sdf.format(d));
            }
            // Any nonzero timeout leaves every-connection mode and sets a fresh alarm.
            checkOnEveryConnection = false;
            scheduleRevocationCheck(timeout);
        }
    }

    public void setService(CommonApiSampleService commonApiService) {
        this.commonApiService = commonApiService;
    }

    @Override
    public synchronized  void addListener(CertificateAuthority newClient) {
        // pass all pending values to the client.
        try {
            // Each element must be a Pair whose second value is a String, since both casts assume
            // it; a null vector is skipped.
            if (this.pendingPairs != null) {
                for (Object o: this.pendingPairs) {
                    Pair arr = (Pair) o;
                    newClient.getCertificate((String)arr.second);
                }
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                    this.commonApiService.getBaseContext());
            // The developer-server preference is allowed only while READ_PHONE_STATE is granted;
            // otherwise the stored preference is turned off and the client is configured with
            // false.
            boolean dev = prefs.getBoolean("vnc_drabefen_devserver", false);
            if (dev && commonApiService.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                CommonApiSampleService.getLogger().severe("Phone permission is denied now, disable DevCert forcibly");
                prefs.edit().putBoolean("vnc_drabefen_devserver", false).apply();
                dev = false;
            }
            newClient.setRevocationChecking(dev);
            newClient.setStrictMode(prefs.getBoolean("vnc_drabefen_connected_once", false));
            // The client is tracked and the listener registered only after every configuration
            // call succeeds; an AcmsException skips both steps.
            acmsClient = newClient;
            prefs.registerOnSharedPreferenceChangeListener(this);
        } catch (AcmsException e) {
            CommonApiSampleService.logError("Failed to configure the ACMS SDK", e);
        }
    }

    /**
     * Sets the pairs passed to a newly added client.
     *
     * @param pendingPairs vector of pairs.
     */
    public void setPendingPairs(Vector pendingPairs) {
        this.pendingPairs = pendingPairs;
    }

    @Override
    public boolean handleMessage(AppProfile aw) {
        return aw.isInstalled();
    }

    @Override
    public synchronized void removeListener(CertificateAuthority oldClient) {
        // Only the currently tracked client detaches the listener; removing any other client
        // changes nothing.
        if (acmsClient == oldClient) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                    this.commonApiService.getBaseContext());
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            acmsClient = null;
        }
    }

    @Override
    public String getSessionId() {
        return "http://acms.carconnectivity.org";
    }

    @Override
    public String getPeerName() {
        byte[] att = ((DrabeFenServerApp) commonApiService.getApplication())
                .getDAPAttestationSupport().getTrustRootCertificate();
        // Without a trust root certificate no peer name is reported.
        if (att != null) {
            return CommonApiSampleService.encodeBytes(att);
        }
        return null;
    }

    @Override
    public String getServiceName() {
        return "ACMS CA";
    }

    /**
     * Applies changes of the two ACMS preferences to the current client.
     *
     * @param preferences preference store
     * @param preference  key that changed
     */
    @Override
    public synchronized void onSharedPreferenceChanged(SharedPreferences preferences, String preference) {
        // When permission is missing, the false value written back fires this method again, and
        // that second call takes the else branch and turns checking off on the client.
        if (preference.equals("vnc_drabefen_devserver")) {
            boolean dev = preferences.getBoolean("vnc_drabefen_devserver", false);
            if (dev && commonApiService.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                CommonApiSampleService.getLogger().severe("Phone permission is denied now, disable DevCert forcibly");
                preferences.edit().putBoolean("vnc_drabefen_devserver", false).apply();
            } else {
                // A change arriving while no client is attached is only stored in the preferences;
                // a client added later reads it in addListener.
                if (acmsClient != null) {
                    try {
                        acmsClient.setRevocationChecking(dev);
                    } catch (AcmsException e) {
                        CommonApiSampleService.getLogger().severe("Could not alter the developer setting of the ACMS client");
                    }
                }
            }
        } else if (preference.equals("vnc_drabefen_connected_once")) {
            boolean quickSuccess = preferences.getBoolean("vnc_drabefen_connected_once", false);
            if (acmsClient != null) {
                try {
                    acmsClient.setStrictMode(quickSuccess);
                } catch (AcmsException e) {
                    CommonApiSampleService.getLogger().severe("Could not alter the connection setting of the ACMS client");
                }
            }
        }
    }

    /**
     * Runs a revocation check if checks happen on every connection or the scheduled
     * time has passed.
     */
    @Override
    public void open() {
        // Compares wall-clock time with the stored next-check time, whereas the alarm counts
        // elapsed realtime.
        if (checkOnEveryConnection || System.currentTimeMillis() > CommonApiSampleService.getNextCheckTime(commonApiService)) {
            try {
                commonApiService.setEnabled(true);
            } catch (AcmsException e) {
                CommonApiSampleService.logError("RevocationCheck failed", e);
            }
        }
    }

    @Override
    public void close() {
        try {
            // Failures are logged and not passed to the caller, as in open.
            commonApiService.setEnabled(false);
        } catch (AcmsException e) {
            CommonApiSampleService.logError("RevocationCheck failed", e);
        }
    }

}
