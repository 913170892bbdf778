/*
 * Runs as an Android Service that exposes the phone as a UPnP server device on a changing set of
 * network interfaces and ties that device to a separately bound VNC server service. Start and stop
 * intents arrive through onStartCommand. It holds them back until permissions are granted,
 * initialises once (licences, UPnP connection, app and service registration), then lets
 * processIntent add or detach interfaces. The first interface starts UPnP, and detaching the last
 * one tears everything down. Callers of startListening, reset and getVncMainState block on this
 * instance's monitor until other threads set vncServer, the server status, listeningIps or
 * errorCode and wake it, while separate locks guard DRM state, the mirroring thread and the
 * foreground-wait worker.
 */
package com.velnenor.drabefen.vncserver.service;

import static com.velnenor.drabefen.service.DrabeFenServerDebug.DBG;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.velnenor.drabefen.server11.R;
import com.velnenor.drabefen.service.DrabeFenDrmPlaybackManager;
import com.velnenor.drabefen.service.DrabeFenDummyActivity;
import com.velnenor.drabefen.service.DrabeFenProtectedContent;
import com.velnenor.drabefen.service.DrabeFenServerApp;
import com.velnenor.drabefen.service.DrabeFenServerDebug;
import com.velnenor.drabefen.service.DrabeFenServerEntranceActivity;
import com.velnenor.drabefen.service.DrabeFenServerWakeLock;
import com.velnenor.drabefen.service.DrabeFenUtil;
import com.velnenor.drabefen.service.NetworkInterfaceEx;
import com.velnenor.drabefen.service.PermissionUtil;
import com.velnenor.drabefen.vncserver.activity.VNCMobileServer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import unnamed.A2dpService;
import unnamed.AppHost;
import unnamed.AppInfo2;
import unnamed.AppProfile;
import unnamed.ActivityAppInfo;
import unnamed.ApplicationException;
import unnamed.ApplicationManager;
import unnamed.BluetoothController;
import unnamed.CdbServer;
import unnamed.ChannelInfo;
import unnamed.ClientListener2;
import unnamed.ClientProfile;
import unnamed.ConnectionFactory2;
import unnamed.ConnectionInfo;
import unnamed.ConnectionState;
import unnamed.ContextServiceClient;
import unnamed.DapManager;
import unnamed.DapShutdownTask;
import unnamed.DrabeFenActivityAppInfo;
import unnamed.DrmPhotoReceiver;
import unnamed.Endpoint;
import unnamed.ForegroundWaitThread;
import unnamed.GaDataClient;
import unnamed.HfpService;
import unnamed.InboundStream;
import unnamed.InterfacesReceiver;
import unnamed.LicenseLoader;
import unnamed.DrabeFenAppInfo;
import unnamed.DrabeFenContextTracker;
import unnamed.MirroringHandler;
import unnamed.OutboundStream;
import unnamed.ProtocolException;
import unnamed.RemoteSession;
import unnamed.ServerConnection;
import unnamed.ServerInfo;
import unnamed.ServerSettings;
import unnamed.ServerStatus;
import unnamed.TmServerBinder;
import unnamed.TmServerCallback;
import unnamed.TmServerListener;
import unnamed.UpnpStartTask;
import unnamed.UpnpStopTask;
import unnamed.AudioCapture;
import unnamed.ApplicationKeyStore;
import unnamed.ClientSetProvider;
import unnamed.VncServerController;
import unnamed.VncServiceConnection;

/**
 * Implements AppHost and passes itself to the application infos and services it creates, so those
 * objects can reach its context and the public methods below; static accessors further down hand
 * private fields to helper classes.
 */
public class TmServerDeviceService extends Service implements AppHost {

    /**
     * Shared charset for the byte-length checks and truncation in sendAnalyticsInfo.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final Logger logger = Logger.getLogger("com.lantarex.sample.tmserverdevice");

    /**
     * Set by onCreate under the class lock; getInstance reads it under the same lock.
     */
    private static TmServerDeviceService instance;

    /**
     * Reset to 0 before each VNC start in startListening; a non-zero value ends its wait and makes
     * it throw with this code.
     */
    private int errorCode;

    /**
     * Cleared to null before each VNC start; a non-null value written afterwards ends
     * startListening's wait as success.
     */
    private String listeningIps;

    private DrabeFenServerWakeLock wakeLock;

    private BroadcastReceiver permissionReceiver;

    private DrabeFenProtectedContent protectedContent;

    /**
     * Names of interfaces currently registered with the UPnP device; read and changed under this
     * instance's monitor, and createUpnpServer re-sends every entry after a start.
     */
    private HashSet<String> activeInterfaces = new HashSet<>();

    /**
     * Interfaces requested by start intents that arrived before permissions were granted; stays
     * null until the first such intent, and onDestroy drops it.
     */
    private HashSet<String> pendingInterfaces;

    private VncServerController vncServer;

    private TmServerCallback vncServerCallback;

    private VncServiceConnection serviceConnection;

    /**
     * Set by startVncSession when bindService succeeds and changed from outside through
     * setConnecting; while it is true, startVncSession does not bind again.
     */
    private boolean connecting;

    private TmServerListener callbacks = null;

    private ServerConnection upnpDevice = null;

    /**
     * True once createUpnpServer has finished; stopUpnp flushes the device and shuts the servers
     * down only while it is true.
     */
    private boolean upnpRunning = false;

    /**
     * While true, stopUpnp returns false; createUpnpServer raises it before stopping a running
     * device, and setUpnpStarting changes it from outside.
     */
    private boolean upnpStarting = false;

    private ApplicationKeyStore dapAttestationSupport;

    /**
     * Port from the last client profile change, 0 until the first one; passed to session
     * visibility updates and allowance checks.
     */
    private int currentPort = 0;

    /**
     * Last profile from onClientProfileChanged; null before the first one, and isAppAllowed and
     * addApplication pass it on as it is.
     */
    private ConnectionState clientProfile = null;

    private ContextServiceClient clientDevice = null;

    private ApplicationManager applicationList;

    private Handler mainHandler;

    private PackageManager packageManager;

    private ActivityManager activityManager;

    /**
     * Stays null unless the private key loads in registerApplications; signData then returns null.
     */
    private Signature dapSignature = null;

    private Set appSet = new HashSet<String>();

    private DapManager dapServer;

    private CdbServer cdbServer;

    private DrabeFenDrmPlaybackManager drmManager = null;

    private AudioCapture rtpSocket;

    private OutboundStream rtpServer;

    private InboundStream rtpClient;

    private ServerSettings serverSettings;

    private AppInfo2 lastApplication = null;

    /**
     * Guards drmManager, which initializeServices creates and onDestroy terminates and clears.
     */
    private final Object drmLock = new Object();

    private Handler mirroringHandler = null;

    /**
     * Guards mirroringThread and mirroringHandler; exposed to other classes through
     * getMirroringLock together with getMirroringHandler.
     */
    private final Object mirroringLock = new Object();

    private HandlerThread mirroringThread = null;

    /**
     * Guards workerThread, destroyed, and the starting and interrupting of foreground-wait
     * workers.
     */
    private final Object workerLock = new Object();

    /**
     * Volatile so reads from other threads see the value set through setConnected; together with
     * audioStarted it decides in updateDrmPlayback whether DRM playback is set up or terminated.
     */
    private volatile boolean connected = false;

    private volatile boolean audioStarted = false;

    private BluetoothController bluetoothAudio;

    /**
     * Counts registered applications for analytics; raised by onApplicationAdded and
     * updateApplicationList, lowered only when a removal finds the app.
     */
    private int appCount = 0;

    /**
     * Created together with the service object; registered for the album playback-state action in
     * createUpnpServer and unregistered in releaseResources.
     */
    private BroadcastReceiver gaReceiver = new DrmPhotoReceiver(this);

    /**
     * Checked by onStartCommand to choose between the permission gate and initialisation.
     */
    private boolean initialized = false;

    /**
     * Set in onDestroy under workerLock; after that onApplicationStatusChanged starts no new
     * worker.
     */
    private boolean destroyed = false;

    /**
     * The single tracked foreground-wait worker; replaced or interrupted only under workerLock.
     */
    private ForegroundWaitThread workerThread = null;

    /**
     * Posts to mainHandler, which initializeServices creates with the no-argument Handler
     * constructor, so the task runs on the looper of the thread that initialised the service (the
     * main thread for start intents); the handler must exist before any post.
     */
    public void postNetworkUpdate() {
        mainHandler.post(new UpnpStartTask(this));
    }

    /**
     * Same handler as postNetworkUpdate, posting an UpnpStopTask; tasks on one handler run in
     * posting order.
     */
    public void postCleanup() {
        mainHandler.post(new UpnpStopTask(this));
    }

    /**
     * Queues a DapShutdownTask carrying the message on the same handler, behind any earlier posts.
     */
    public void postGeneralStatusMessage(final String message) {
        mainHandler.post(new DapShutdownTask(this, message));
    }

    /**
     * Registers DrabeFenDummyActivity as a custom-UI entry using the first activity that resolves
     * its explicit intent; unlike registerApplication it skips the non-zero support-flag check.
     */
    private void registerDummyApplication() {
        Intent dummyActivityIntent = new Intent(getApplicationContext(),
                DrabeFenDummyActivity.class);
        // An explicit component intent resolves to at most that one activity; an empty list means
        // it is not declared or not enabled, and nothing is registered.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(dummyActivityIntent, 0);
        if (resolveInfo.isEmpty()) {
            if (DBG) {
                logger.severe("Failed to register dummy application");
            }
            return;
        }

        ResolveInfo info = resolveInfo.get(0);
        if (DBG) {
            logger.info("Adding application: " + info.activityInfo.name);
        }

        int initialFlags = DrabeFenContextTracker.defaultFlagsFor(this, info.activityInfo);
        int trackingFlags = DrabeFenContextTracker.flagsFor(this, info.activityInfo);
        ConnectionInfo connInfo = DrabeFenContextTracker
                .resolveGroup(this, info.activityInfo);

        DrabeFenActivityAppInfo dummyAppInfo = new DrabeFenActivityAppInfo(trackingFlags, initialFlags,
                connInfo, this, activityManager, info.activityInfo, packageManager, this);
        applicationList.registerCustomUi(dummyAppInfo);
    }

    /**
     * Registers at most once, keyed on the null check; InterfacesReceiver listens on the
     * in-process local broadcast that signals granted permissions.
     */
    private void registerPermissionReceiver() {
        if (permissionReceiver == null) {
            permissionReceiver = new InterfacesReceiver(this);
            LocalBroadcastManager.getInstance(this).registerReceiver(permissionReceiver,
                    new IntentFilter("action_notify_permissions_granted"));
        }
    }

    /**
     * Does nothing when no receiver is held; clearing the field lets registerPermissionReceiver
     * register again later.
     */
    private void unregisterPermissionReceiver() {
        if (permissionReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(permissionReceiver);
            permissionReceiver = null;
        }
    }

    /**
     * When the system reports this package as inactive under App Standby, starts an empty activity
     * so the app counts as in use before network work begins.
     */
    private void ensureNetworkActive() {
        UsageStatsManager usageStatsMgr = (UsageStatsManager) getSystemService("usagestats");

        boolean isInactive = usageStatsMgr.isAppInactive(getPackageName());

        if (isInactive) {
            if (DBG) {
                logger.info("DrabeFen Server app is inactive, " +
                        "start Activity to be active for network communication");
            }
            DrabeFenServerEntranceActivity.startEmptyActivity(this);
        }
    }

    /**
     * The result decides in registerApplications whether the hands-free Bluetooth service is
     * registered.
     */
    private boolean isVoiceCapable2() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm.isVoiceCapable();
    }

    /**
     * Sends client details to GaDataClient only while the analytics setting is on; clientProfile
     * must be non-null here, which holds when onClientProfileChanged calls it with a non-null
     * profile.
     */
    private void sendAnalyticsInfo() {
        Bundle data = new Bundle();

        if (isAnalyticsEnabled(getContext())) {
            // Text values are limited to 50 bytes
            String vendor = clientProfile.getManufacturer();
            if (vendor != null) {
                // A string longer than 50 UTF-8 bytes keeps only its first 50 bytes, e.g. a
                // 60-byte manufacturer name is rebuilt from bytes 0 to 49.
                if (vendor.getBytes(UTF8).length > 50) {
                    vendor = new String(vendor.getBytes(UTF8), 0, 50, UTF8);
                }
                data.putString("ga_client_manufacturer", vendor);
            }

            String model = clientProfile.getSerial();
            if (model != null) {
                if (model.getBytes(UTF8).length > 50) {
                    model = new String(model.getBytes(UTF8), 0, 50, UTF8);
                }
                data.putString("ga_client_model", model);
            }

            // Each support flag key is put only when the matching profile part is present, and
            // never with the value false.
            if (clientProfile.getEndpoint() != null) {
                data.putBoolean("ga_client_support_bt", true);
            }

            if (clientProfile.getSecurityInfo() != null) {
                data.putBoolean("ga_clietn_support_wifi", true);
            }

            // Joins screen width and height with a dot, e.g. 800 and 480 give "800.480".
            String supportVersion = String.valueOf(clientProfile.getScreenWidth()) +
                    "." + String.valueOf(clientProfile.getScreenHeight());
            data.putString("ga_clietn_support_version", supportVersion);

            GaDataClient.setData(getContext(), data);
        }
    }

    /**
     * Publishes only the current appCount; called after each change to the count.
     */
    private void sendApplicationCount() {
        Bundle data = new Bundle();
        data.putInt("ga_application_count", appCount);

        GaDataClient.setData(getContext(), data);
    }

    /**
     * Handles a start or a stop action; any other action changes nothing. Every path returns
     * START_NOT_STICKY, so the system does not recreate the service with a null intent after
     * killing it.
     */
    private int processIntent(Intent intent) {
        final String action = intent.getAction();

        if (action.equals("com.velnenor.drabefen.vncserver.service.TmServerDeviceService.ACTION_START")) {
            if (DrabeFenServerDebug.DBG) {
                logger.info("Got START_UPNP_INTENT");
            }

            // Runs before the interface check, so the standby case is handled even when the intent
            // is then rejected.
            ensureNetworkActive();

            String[] newInterfaces = intent.getStringArrayExtra("interfaces");
            // A start with no interface list stops the whole service instead of starting UPnP.
            if (newInterfaces == null) {
                if (DrabeFenServerDebug.DBG) {
                    logger.severe("Received null interfaces");
                }

                stopSelf();
                return Service.START_NOT_STICKY;
            }

            // Each name goes through addInterface, which starts UPnP on first use; a failure for
            // one name is logged there and the loop goes on.
            for (String interfaceName : newInterfaces) {
                addInterface(interfaceName);
            }
        }

        if (action.equals("com.velnenor.drabefen.vncserver.service.TmServerDeviceService.ACTION_STOP")) {
            if (DrabeFenServerDebug.DBG) {
                logger.info("Got STOP_UPNP_INTENT");
            }

            String[] intentInterfaces;

            // Get a list of interfaces to stop
            intentInterfaces = intent.getStringArrayExtra("interfaces");
            // With an explicit list only those names are detached; names not registered are
            // skipped by detachInterface, which still tears down when the set is empty.
            if (intentInterfaces != null) {
                for (String interfaceName : intentInterfaces) {
                    if (DrabeFenServerDebug.DBG) {
                        logger.info("Removing interface from UPnP: " + interfaceName);
                    }
                    detachInterface(interfaceName);
                }
                return Service.START_NOT_STICKY;
            }

            // Stop every interface
            if (DrabeFenServerDebug.DBG) {
                logger.info("Stopping UPnP service entirely");
            }

            String[] interfaces;
            // Copies the set under the monitor because detachInterface removes from
            // activeInterfaces, and iterating the live set while removing from it would throw
            // ConcurrentModificationException.
            synchronized (this) {
                interfaces = (String[]) activeInterfaces.toArray(
                        new String[activeInterfaces.size()]);
            }

            // With nothing registered detachInterface would never run, so teardown is called
            // directly.
            if (interfaces.length == 0) {
                tearDownService();
                return Service.START_NOT_STICKY;
            }

            // Teardown happens inside the last detach: with two interfaces the first call leaves
            // one entry and the second empties the set and calls tearDownService.
            for (String interfaceName : interfaces) {
                if (DrabeFenServerDebug.DBG) {
                    logger.info("Removing interface from UPnP: " + interfaceName);
                }

                detachInterface(interfaceName);

            }

        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Static setters like this one return the value they store. A non-zero errorCode ends the wait
     * in startListening only once the writer also wakes this instance's monitor, since the setter
     * itself does not notify.
     */
    public static int setErrorCode(TmServerDeviceService service, int errorCode) {
        service.errorCode = errorCode;
        return errorCode;
    }

    public static int handleIntent(TmServerDeviceService service, Intent intent) {
        return service.processIntent(intent);
    }

    /**
     * Writing a non-null value is the success signal for startListening's wait; as with errorCode,
     * a waiting caller sees it only after a notify on this instance.
     */
    public static String setListeningIps(TmServerDeviceService service, String listeningIps) {
        service.listeningIps = listeningIps;
        return listeningIps;
    }

    /**
     * The wait loops in startVncSession and startListening watch this field; the setter neither
     * locks nor notifies, so whoever wakes those loops must do so itself.
     */
    public static VncServerController setVncServer(TmServerDeviceService service,
            VncServerController vncServer) {
        service.vncServer = vncServer;
        return vncServer;
    }

    public static ContextServiceClient getClientDevice(TmServerDeviceService service) {
        return service.clientDevice;
    }

    public static TmServerCallback setVncServerCallback(TmServerDeviceService service,
            TmServerCallback vncServerCallback) {
        service.vncServerCallback = vncServerCallback;
        return vncServerCallback;
    }

    public static boolean setConnecting(TmServerDeviceService service, boolean connecting) {
        service.connecting = connecting;
        return connecting;
    }

    public static VncServerController getVncServer(TmServerDeviceService service) {
        return service.vncServer;
    }

    public static void removeInterface(TmServerDeviceService service, String interfaceName) {
        service.detachInterface(interfaceName);
    }

    public static boolean setConnected(TmServerDeviceService service, boolean connected) {
        service.connected = connected;
        return connected;
    }

    public static ApplicationManager getApplicationManager(TmServerDeviceService service) {
        return service.applicationList;
    }

    public static boolean setUpnpStarting(TmServerDeviceService service, boolean upnpStarting) {
        service.upnpStarting = upnpStarting;
        return upnpStarting;
    }

    /**
     * Returns the object recorded by onCreate; before onCreate has run it constructs one directly,
     * outside the Android lifecycle.
     */
    public static TmServerDeviceService getInstance() {
        synchronized (TmServerDeviceService.class) {
            if (instance == null) {
                instance = new TmServerDeviceService();
            }
            return instance;
        }
    }

    public static TmServerCallback getVncServerCallback(TmServerDeviceService service) {
        return service.vncServerCallback;
    }

    public static boolean setUpnpRunning(TmServerDeviceService service, boolean upnpRunning) {
        service.upnpRunning = upnpRunning;
        return upnpRunning;
    }

    public static void refreshDrmPlayback(TmServerDeviceService service) {
        service.updateDrmPlayback();
    }

    public static void stopServers(TmServerDeviceService service) {
        service.shutdownServers();
    }

    public static boolean isUpnpStarting(TmServerDeviceService service) {
        return service.upnpStarting;
    }

    public static boolean startUpnpServer(TmServerDeviceService service) {
        return service.createUpnpServer();
    }

    public static DapManager getDapServer(TmServerDeviceService service) {
        return service.dapServer;
    }

    public static Set getAppSet(TmServerDeviceService service) {
        return service.appSet;
    }

    public static DrabeFenProtectedContent getProtectedContent(TmServerDeviceService service) {
        return service.protectedContent;
    }

    public static Object getMirroringLock(TmServerDeviceService service) {
        return service.mirroringLock;
    }

    public static Handler getMirroringHandler(TmServerDeviceService service) {
        return service.mirroringHandler;
    }

    /**
     * Builds a new list on each call; registerApplications passes it with the resolved activities
     * to DrabeFenUtil.getResolveInfo.
     */
    public static List getIgnoredPackages() {
        List list = new ArrayList<>();
        list.add("com.google.android.apps.maps");
        list.add("org.microemu.android.se.appello.lp.WisepilotSE");
        list.add("com.sonyericsson.music");
        list.add("com.sony.snei.mu.phone");
        list.add("com.sonyericsson.trackid");
        list.add("com.sonyericsson.fmradio");
        list.add("com.android.settings");
        list.add("com.sonyericsson.organizer");
        list.add("com.sonyericsson.settings");
        list.add("com.velnenor.drabefen.manualswitch");
        list.add("android");
        return list;
    }

    public static HashSet getPendingInterfaces(TmServerDeviceService service) {
        return service.pendingInterfaces;
    }

    public static Logger getLogger() {
        return logger;
    }

    /**
     * Lets other classes run the one-time initialisation; repeated calls return at once because of
     * the initialized flag.
     */
    public static void initialize(TmServerDeviceService service) {
        service.initializeServices();
    }

    /**
     * Reads a system setting with default 1, so an absent setting counts as enabled and only an
     * explicit value other than 1 disables analytics.
     */
    private boolean isAnalyticsEnabled(Context context) {
        String SOMC_GOOGLE_ANALYTICS_ENABLED = "somc.google_analytics_enabled";
        return Settings.System.getInt(context.getContentResolver(),
                SOMC_GOOGLE_ANALYTICS_ENABLED, 1) == 1;
    }

    /**
     * Makes sure a VNC service connection exists or is being made. Returns true if vncServer was
     * already set or, when waitForConnection is true, once it becomes set. Returns false when not
     * waiting and no server is known yet, whether a bind was just started or one was already
     * pending.
     */
    private boolean startVncSession(boolean waitForConnection) {
        boolean ret = true;
        if (DBG) {
            logger.info("connectToVncServer - trying to connect to VNC server");
        }

        synchronized (this) {
            if (vncServer != null) {
                if (DBG) {
                    logger.info("connectToVncServer - VNC server connection already exists");
                }
            } else {
                if (connecting) {
                    if (DBG) {
                        logger.info("connectToVncServer - connection is already in progress");
                    }
                } else {
                    // The connecting flag stops a second bind while the first is still pending; it
                    // is set only when bindService has succeeded.
                    bindVncService();
                    connecting = (serviceConnection != null);

                    if (DBG) {
                        logger.info("connectToVncServer - sent intent.");
                    }
                }

                if (waitForConnection) {
                    if (DBG) {
                        logger.info("connectToVncServer - waiting...");
                    }

                    // wait() releases this monitor so the thread that sets vncServer can take it
                    // and notify; interrupts are swallowed and the loop keeps waiting. Callers
                    // must not block the main thread here, because Android delivers
                    // ServiceConnection callbacks on the main thread.
                    while (vncServer == null) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                    }

                    if (DBG) {
                        logger.info("connectToVncServer - VNC server connection established");
                    }
                } else {
                    if (DBG) {
                        logger.info("connectToVncServer - Not waiting, returning false.");
                    }
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * Synchronized on this so the active set and the UPnP device change together. Starts UPnP
     * first when it is not running and gives up if that fails; createUpnpServer itself re-sends
     * every interface already recorded.
     */
    private synchronized void addInterface(String interfaceName) {
        boolean havePort = activeInterfaces.contains(interfaceName);

        if (!upnpRunning && !createUpnpServer()) {
            if (DBG) {
                logger.severe("Failed to start UPnP and add interface: " + interfaceName);
            }
            return;
        }

        try {
            // A name already present is removed from the device before being sent again, so the
            // device gets a fresh registration for it.
            if (havePort) {
                upnpDevice.removeFile(interfaceName);
            }
            // The name is recorded only after sendPort succeeds, so a ProtocolException leaves
            // activeInterfaces without it.
            upnpDevice.sendPort(interfaceName, 0);
            activeInterfaces.add(interfaceName);

        } catch (ProtocolException e) {
            if (DBG) {
                logger.log(Level.SEVERE, "Failed to add interface: " + interfaceName, e);
            }
        }
    }

    /**
     * Removes from the device only names that were recorded; whenever the set ends up empty, even
     * after an unknown name, the whole service is torn down.
     */
    private synchronized void detachInterface(String interfaceName) {
        if (activeInterfaces.remove(interfaceName)) {
            try {
                upnpDevice.removeFile(interfaceName);
            } catch (ProtocolException e) {
                if (DBG) {
                    logger.log(Level.SEVERE, "Failed to remove interface: " + interfaceName, e);
                }
            }
        }

        if (activeInterfaces.size() == 0) {
            tearDownService();
        }
    }

    /**
     * Ignores a null array; creates the set lazily and merges into it, so repeated names collapse
     * into one entry.
     */
    private void addPendingInterfaces(String[] newInterfaces) {
        if (newInterfaces != null) {
            if (pendingInterfaces == null) {
                pendingInterfaces = new HashSet<>();
            }
            pendingInterfaces.addAll(Arrays.asList(newInterfaces));
        }
    }

    /**
     * A null array clears every pending name, while a list removes only those names; nothing
     * happens while no pending set exists.
     */
    private void removePendingInterfaces(String[] newInterfaces) {
        if (pendingInterfaces != null) {
            if (newInterfaces != null) {
                pendingInterfaces.removeAll(Arrays.asList(newInterfaces));
            } else {
                pendingInterfaces.clear();
            }
        }
    }

    /**
     * Undoes what createUpnpServer acquires: the wake lock, the receiver and the mirroring thread.
     * An IllegalArgumentException from unregisterReceiver, thrown when the receiver is not
     * registered, is caught and only logged.
     */
    private void releaseResources() {
        if (wakeLock != null) {
            wakeLock.release();
        }
        try {
            unregisterReceiver(gaReceiver);
            stopMirroringThread();
        } catch (IllegalArgumentException e) {
            logger.info("Terminate UPnP: unregisterReceiver[" + e.toString() + "]");
        }
    }

    /**
     * Creates a new connection object on each attempt; flag 1 is Context.BIND_AUTO_CREATE, which
     * creates VncServerService if it is not running. On failure serviceConnection goes back to
     * null, which startVncSession turns into connecting being false.
     */
    private void bindVncService() {
        serviceConnection = new VncServiceConnection(this, null);
        Intent intent = new Intent(this, VncServerService.class);
        intent.setAction("com.velnenor.drabefen.vncserver.ACTION_BIND_SERVICE");
        intent.setPackage(getPackageName());
        if (!bindService(intent, serviceConnection, 1)) {
            if (DBG) {
                logger.severe("Failed to bind SampleServerService");
            }
            serviceConnection = null;
        }
    }

    /**
     * Order: release the wake lock, receiver and mirroring thread, drop the foreground
     * notification, stop UPnP and its servers, broadcast an audio reset to this package only, then
     * ask VncServerService to reset without waiting for a flush. The service itself is not stopped
     * by this method.
     */
    private void tearDownService() {
        releaseResources();
        stopForeground(true);
        stopUpnp();
        sendBroadcast(new Intent("com.velnenor.drabefen.vncserver.RESET_AUDIO")
                .setPackage(getPackageName()));

        // Stop the VNC server
        if (DBG) {
            logger.info("Stopping VNC server");
        }
        startResetService();
    }

    /**
     * Uses startService rather than the bound connection, so the reset request is sent whether or
     * not a binding exists.
     */
    private void startResetService() {
        Intent intent = new Intent(this, VncServerService.class);
        intent.setAction("com.velnenor.drabefen.vncserver.ACTION_RESET");
        intent.setPackage(getPackageName());
        intent.putExtra("com.velnenor.drabefen.vncserver.wait_for_flush_extra", false);
        startService(intent);
    }

    /**
     * Synchronized on this, like addInterface, detachInterface and stopUpnp, so these starts and
     * stops do not interleave.
     */
    private synchronized boolean createUpnpServer() {
        if (DBG) {
            logger.info("Creating UPnP server.");
        }

        // stopUpnp returns true only while upnpStarting is false, and its result decides whether
        // this method goes on after stopping a running device.
        if (upnpRunning) {
            upnpStarting = true;
            if (!stopUpnp()) {
                return false;
            }
        }

        // Acquired before the device starts; released again in releaseResources on teardown or
        // destroy.
        wakeLock.acquire();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velnenor.album.action.ALBUM_PLAYBACK_STATE_UPDATED");
        registerReceiver(gaReceiver, intentFilter);

        startMirroringThread();

        // The UDN is derived from the app's device identifier: nameUUIDFromBytes gives a
        // name-based (MD5, version 3) UUID, so the same identifier yields the same UDN on every
        // start.
        final String model = Build.MODEL;
        final String description = "Xperia(TM) DrabeFen Server";
        final String publisher = "Example Mobile Devices";
        final String addressingId = ((DrabeFenServerApp) getApplication()).getDeviceIdentifier();

        final String udn = "LantaRexDrabeFenUPnPUDN:" + addressingId;
        final byte[] udnData = udn.getBytes(Charset.forName("UTF-8"));
        final UUID serverUDN = UUID.nameUUIDFromBytes(udnData);

        try {
            // The description string fills several of the name fields, and with "/1.1" appended
            // the last one.
            upnpDevice.register(description, publisher,
                    description, description, model, serverUDN, description + "/1.1");

            if (bluetoothAudio != null) {
                // Advertises the Bluetooth address with its colons stripped, so six
                // colon-separated pairs become 12 hex characters, together with whether a
                // connection can be started.
                String address = bluetoothAudio.getAddress();
                if (address != null) {
                    ServerInfo info = new ServerInfo(address.replaceAll(":", ""),
                            bluetoothAudio.canStartConnection());
                    upnpDevice.setServerInfo(info);
                }
            }

            upnpDevice.start();

            // Register important soft keys
            Endpoint endpoint = new Endpoint("Home", 805306893);
            // Registers the Home, Back and Menu keys with the started device, passing the numeric
            // codes through unchanged.
            upnpDevice.sendList(endpoint, null);

            endpoint = new Endpoint("Back", 805306892);
            upnpDevice.sendList(endpoint, null);

            endpoint = new Endpoint("Menu", 805306895);
            upnpDevice.sendList(endpoint, null);


            // Enable BluetoothController if present
            try {
                if (DBG) {
                    logger.info("Adding device.");
                }
                // Any exception while enabling Bluetooth is logged and followed by a call to
                // stopUpnp.
                if (bluetoothAudio != null) {
                    bluetoothAudio.setBluetoothEnabled(true);
                }
            } catch (Exception e) {
                if (DBG) {
                    logger.log(Level.SEVERE, "Unable to register UPnP device", e);
                }
                stopUpnp();

            }

            // Re-sends every recorded interface to the freshly started device; a failure on one is
            // logged and the rest are still sent.
            for (String existingInterface : activeInterfaces) {
                try {
                    upnpDevice.sendPort(existingInterface, 0);
                } catch (ProtocolException e) {
                    if (DBG) {
                        logger.severe("Failed to register interface: " + existingInterface);

                    }
                }
            }

            // create default client profile
            if (DBG) {
                logger.info("Creating default client profile");
            }

            upnpDevice.stop();
            // Marked running only after every step above returned without a ProtocolException.
            upnpRunning = true;

            // Tapping the notification sends an ACTION_STOP_SERVICE broadcast to the system
            // package; with request code 0 and flags 0, a matching existing PendingIntent is
            // reused.
            Intent terminateErvice = new Intent();
            terminateErvice.setAction("com.velnenor.drabefen.intent.action.ACTION_STOP_SERVICE");
            terminateErvice.setPackage("com.velnenor.drabefen.system");
            PendingIntent pendingIntent = PendingIntent
                    .getBroadcast(this, 0, terminateErvice, 0);

            final String contentText = null;
            final String contentTitle = getResources().getString(
                    R.string.notifier_connecting_title);

            Notification.Builder ntfBuilder = new Notification.Builder(this)
            .setSmallIcon(R.drawable.ml_car_connectivity_notification_icn)
            .setTicker(getResources().getString(R.string.notifier_connecting_ticker))
            .setWhen(System.currentTimeMillis()).setLights(0, 0, 0).setOngoing(true)
            .setContentTitle(contentTitle).setContentText(contentText)
            .setContentIntent(pendingIntent);
            // Notification id 1 makes the service foreground; tearDownService removes it again
            // with stopForeground(true).
            startForeground(1, ntfBuilder.build());

            return true;
        } catch (ProtocolException e) {
            // A ProtocolException anywhere above leaves upnpRunning unchanged and returns false;
            // the wake lock, receiver and mirroring thread stay in place until releaseResources
            // runs.
            if (DBG) {
                logger.log(Level.SEVERE, "Failed to start DrabeFen device: " + e.getMessage());
            }
        }

        return false;
    }

    /**
     * Stops each server that exists, under this instance's monitor; the fields are not cleared
     * here.
     */
    private void shutdownServers() {
        synchronized (this) {
            if (dapServer != null) {
                if (DBG) {
                    logger.info("Shutting down existing DAP Server");
                }
                dapServer.shutdownAll();
            }
            if (cdbServer != null) {
                if (DBG) {
                    logger.info("Shutting down existing CDB Server");
                }
                cdbServer.shutdownCdb();
            }
            if (rtpClient != null) {
                if (DBG) {
                    logger.info("Shutting down existing RTP Client");
                }
                rtpClient.stop();
            }
            if (rtpServer != null) {
                if (DBG) {
                    logger.info("Shutting down existing RTP Server");
                }
                rtpServer.stop();
            }
            if (bluetoothAudio != null) {
                if (DBG) {
                    logger.info("Disabling Bluetooth Audio Extension");
                }
                bluetoothAudio.setBluetoothEnabled(false);
            }
        }
    }

    private void initializeServices() {
        // We only start receiving intents after the licenses are
        // loaded. If we're not able to start up, log this, call
        // stopSelf() and then return instead of letting the Service
        // get stopped. In this way we avoid automatic restart of the
        // service causing repeated log messages.
        if (initialized) {
            return;
        }
        // The flag is set before any step that can fail, so a failed initialisation is not retried
        // by later start intents.
        initialized = true;

        wakeLock = new DrabeFenServerWakeLock(this);

        protectedContent = new DrabeFenProtectedContent(this);

        synchronized (drmLock) {
            drmManager = new DrabeFenDrmPlaybackManager();
        }

        // Licences are loaded before the UPnP connection exists but are read into it only after it
        // is created; an empty result stops the service at the end of this method.
        Vector loadedDrabeFenLicenses = LicenseLoader
                .loadServerLicenses(this);

        callbacks = new TmServerListener(this);
        try {
            upnpDevice = ConnectionFactory2.createConnection(
                    this, callbacks,
                    1,
                    1
                    );
        } catch (ProtocolException e) {
            if (DBG) {
                logger.severe("Failed to create DrabeFen UPnP device");
            }
            return;
        }

        try {
            // Sets a logging key/value pair on the device; a failure is logged and initialisation
            // goes on.
            upnpDevice.sendPair("Log", "*:100");
        } catch (ProtocolException e1) {
            if (DBG) {
                logger.severe("Failed to set logging for DrabeFen UPnP device");
            }
        }

        // Read the licenses
        for (Iterator it = loadedDrabeFenLicenses.iterator(); it.hasNext();) {
            // Each licence entry is a Pair whose second element is passed to readFile; entries
            // that fail are skipped without logging.
            Pair start = (Pair) it.next();
            try {
                upnpDevice.readFile((String) start.second);
            } catch (ProtocolException e) {
            }
        }

        // Get the main handler
        mainHandler = new Handler();

        // Get the PackageManager
        packageManager = getPackageManager();

        // Get the ActivityManager
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // Create application list
        applicationList = new ApplicationManager(this,  upnpDevice);

        // Applications and services are registered only when at least one licence loaded;
        // otherwise the service stops itself, keeping the UPnP connection created above.
        if (!loadedDrabeFenLicenses.isEmpty()) {
            registerApplications(loadedDrabeFenLicenses);
        } else {
            logger.severe("Failed to load");
            stopSelf();
            return;
        }
    }

    /**
     * The part of initializeServices behind the licence gate: registers the apps and services in
     * the UPnP device, then connects to the VNC server.
     */
    void registerApplications(Vector loadedDrabeFenLicenses) {
        // Get a list of all resolveable launcher apps
        Intent startIntent = new Intent(Intent.ACTION_MAIN);
        startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // This list is extended below with car-mode and explicit matches, so the same activity can
        // appear more than once before filtering.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(startIntent, 0);

        // Also get a list of CAR_MODE apps in case any apps advertise in
        // this way.
        startIntent = new Intent(Intent.ACTION_MAIN);
        startIntent.addCategory(Intent.CATEGORY_CAR_MODE);
        resolveInfo.addAll(packageManager.queryIntentActivities(startIntent, 0));

        // Add the VNC MyView mode activity, which does not have an explicit activity
        Intent myMobileIntent = new Intent(this, VNCMobileServer.class);
        myMobileIntent.setAction(Intent.ACTION_MAIN);
        myMobileIntent.setPackage(getPackageName());
        resolveInfo.addAll(packageManager.queryIntentActivities(myMobileIntent, 0));

        // Drops activities from the packages in getIgnoredPackages before one activity per package
        // is chosen.
        resolveInfo = DrabeFenUtil.getResolveInfo(resolveInfo, TmServerDeviceService
                .getIgnoredPackages());

        // Choose single preferred app per package
        DrabeFenContextTracker.choosePreferredPackage(resolveInfo);

        // Register the app information
        for (Iterator it = resolveInfo.iterator(); it.hasNext();) {
            ResolveInfo info = (ResolveInfo) it.next();
            // registerApplication rejects activities whose support flags are zero.
            registerApplication(info);
        }

        // Create the RTP socket
        rtpSocket = new AudioCapture(this);

        // Register RTP server service
        rtpServer = new OutboundStream("TmServerServiceRTPServer", this, rtpSocket, this);
        // Services go into applicationList through reregisterService in this order: RTP, VNC, DAP,
        // CDB, then the Bluetooth ones.
        applicationList.reregisterService(rtpServer);

        // Register VNC server service
        ClientProfile profile = new ClientProfile("TMServerServiceVNCServer", this);
        applicationList.reregisterService(profile);

        // Get the DAP Attestation object
        dapAttestationSupport =
                ((DrabeFenServerApp) getApplication()).getDAPAttestationSupport();

        // Register DAP Server service
        dapServer = new DapManager(
                "TMServerServiceDAPServer", dapAttestationSupport, this,
                false, loadedDrabeFenLicenses);
        applicationList.reregisterService(dapServer);

        // Register CDB Server service
        cdbServer = new CdbServer("TmServerServiceCDBServer", this, loadedDrabeFenLicenses);
        applicationList.reregisterService(cdbServer);

        // Register BT Audio services
        try {
            // A failure while building or registering the Bluetooth services is logged and the
            // remaining setup still runs; bluetoothAudio stays null only if its constructor
            // throws, and later calls check for null.
            bluetoothAudio = new BluetoothController(this);

            // Hands-free is registered only on voice-capable devices, while A2DP is registered
            // whenever the controller exists.
            if (isVoiceCapable2()) {
                HfpService bthfpService = new HfpService("TmServerServiceBTHFP", bluetoothAudio, this);
                applicationList.reregisterService(bthfpService);
            } else {
                if (DBG) {
                    logger.info("BTHFP is not added to AppList");
                }
            }

            A2dpService btA2dpService = new A2dpService("TmServerServiceBTA2DP", bluetoothAudio,
                    this);
            applicationList.reregisterService(btA2dpService);
        } catch (Exception e1) {
            if (DBG) {
                logger.log(Level.SEVERE, "Failed to enable Bluetooth", e1);
            }
        }

        // Register the dummy application
        registerDummyApplication();

        // Load the private key
        try {
            // The key comes as PKCS#8 bytes, parsed with the Bouncy Castle ("BC") provider into a
            // SHA1withRSA signer that signData uses. A null key buffer skips this without logging
            // an exception.
            byte[] keyBuffer = dapAttestationSupport
                    .getApplicationPrivateKey("TerminalMode:UPnP-Server");
            if (keyBuffer != null) {
                KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBuffer);
                PrivateKey rsaKey = keyFactory.generatePrivate(keySpec);
                dapSignature = Signature.getInstance("SHA1withRSA");
                dapSignature.initSign(rsaKey);
            }
        } catch (NoSuchAlgorithmException e) {
            if (DBG) {
                logger.log(Level.SEVERE, "Unable to initialise signature algorithm: ", e);
            }
        } catch (NoSuchProviderException e) {
            if (DBG) {
                logger.log(Level.SEVERE, "Unable to get the key factory, " +
                        "BC provider not available: ", e);
            }
        } catch (InvalidKeySpecException e) {
            if (DBG) {
                logger.log(Level.SEVERE, "The UPnP Server App key is invalid: ", e);
            }
        } catch (InvalidKeyException e) {
            if (DBG) {
                logger.log(Level.SEVERE, "The UPnP Server private key is invalid: ", e);
            }
        }

        if ((dapSignature == null) && DBG) {
            logger.severe("Couldn't load private key, no signing will occur");
        }

        // Create the client device
        createClientDevice();

        // Create the VNC server connection
        try {
            // Passes false so initialisation does not block waiting for the VNC connection.
            startVncSession(false);
        } catch (Exception e) {
            if (DBG) {
                logger.log(Level.SEVERE, "Exception thrown from connectToVncServer", e);
            }
        }
    }

    /**
     * Expects workerThread to be non-null; callers already hold workerLock, which is reentrant.
     * Interrupts the worker and joins it before clearing the field, so the old worker has ended
     * before a new one is started through this path.
     */
    private void interruptWorker() {
        synchronized (workerLock) {
            workerThread.interrupt();
            try {
                workerThread.join();
            } catch (InterruptedException ie) {
                // Ignore
            }
            workerThread = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Publishes this framework-created instance so getInstance returns it instead of building
        // a new one.
        synchronized (TmServerDeviceService.class) {
            instance = this;
        }

        if (DrabeFenServerDebug.DBG) {
            logger.info("onCreate");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DBG) {
            logger.info("onDestroy");
        }

        // Unregisters the permission receiver first, so a late permission broadcast no longer
        // reaches this service.
        unregisterPermissionReceiver();
        pendingInterfaces = null;

        // Release order: wake lock, receiver and mirroring thread, client device, UPnP and
        // servers, application list, RTP server and socket, settings, VNC binding, DRM, then the
        // worker thread.
        releaseResources();

        releaseClientDevice();

        // Shutdown the UPnP service
        stopUpnp();

        // Remove application list
        if (applicationList != null) {
            applicationList.stop();
        }

        if (rtpServer != null) {
            rtpServer.release();
            rtpServer = null;
        }

        if (rtpSocket != null) {
            rtpSocket.shutdown();
            rtpSocket = null;
        }

        if (serverSettings != null) {
            serverSettings.release();
            serverSettings = null;
        }

        unbindVncService();

        synchronized (drmLock) {
            if (drmManager != null) {
                drmManager.terminate();
                drmManager = null;
            }
        }

        // Sets destroyed under workerLock so onApplicationStatusChanged cannot start a worker
        // after this point; the running worker is interrupted but not joined.
        synchronized (workerLock) {
            destroyed = true;
            if (workerThread != null) {
                workerThread.interrupt();
                workerThread = null;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every return is START_NOT_STICKY, so a killed service is not recreated with a null
        // intent.
        int retVal = Service.START_NOT_STICKY;

        // The service acts only on explicit start or stop actions, so a call without an intent
        // just stops it.
        if (intent == null) {
            if (DBG) {
                logger.info("onStartCommand: null intent");
            }
            stopSelf();
            return retVal;
        }

        final String action = intent.getAction();
        if (DBG) {
            logger.info("Got action: " + action);
        }

        // Permission gate before initialisation: a start stores its interfaces as pending and
        // opens the permission request screen, while a stop removes its interfaces from the
        // pending set, or all of them if it carries none. Nothing else runs until a later command
        // finds permissions granted.
        if (!initialized) {
            if (!PermissionUtil.arePermissionsGrantedDrabeFenUses(this)) {
                registerPermissionReceiver();
                final String[] newInterfaces = intent
                        .getStringArrayExtra("interfaces");
                if (action.equals("com.velnenor.drabefen.vncserver.service.TmServerDeviceService.ACTION_START")) {
                    addPendingInterfaces(newInterfaces);
                    DrabeFenServerEntranceActivity
                            .startActivityRequestPermissions(this);
                } else if (action.equals("com.velnenor.drabefen.vncserver.service.TmServerDeviceService.ACTION_STOP")) {
                    if (DBG) {
                        logger.info("STOP_UPNP_INTENT but service does not start yet by denied permissions");
                    }
                    removePendingInterfaces(newInterfaces);
                }
                return retVal;
            }
            // Runs at most once; later commands go straight to processIntent.
            initializeServices();
        }
        retVal = processIntent(intent);

        return retVal;

    }

    public ServerConnection getUpnpDevice() {
        return upnpDevice;
    }

    public ApplicationManager getAppList() {
        return applicationList;
    }

    /**
     * Clears the binding and vncServer when bound, and in every case resets connected and
     * refreshes DRM.
     */
    private void unbindVncService() {
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
            vncServer = null;
        }
        connected = false;
        updateDrmPlayback();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Return the relevant Binder if this Service is invoked by VNC server,
        // otherwise return null
        if (ClientSetProvider.class.getName().equals(intent.getAction())) {
            return new TmServerBinder(this, null);
        }
        return null;
    }

    private void createClientDevice() {
        clientDevice = new ContextServiceClient(this, this);
    }

    private void releaseClientDevice() {
        // Clears the field before disconnecting, so getCallbacks and other readers see null rather
        // than a client that is being shut down.
        ContextServiceClient client = clientDevice;
        clientDevice = null;
        if (client != null) {
            client.disconnect();
        }
    }

    public ConnectionState getClientProfile() {
        return clientProfile;
    }

    // update the DRM setting when DrabeFen connection
    // has been changed or video is playing.
    private void updateDrmPlayback() {
        // DRM playback is set up while a VNC connection or audio is active and terminated
        // otherwise; after onDestroy drmManager is null and calls do nothing.
        synchronized (drmLock) {
            if (drmManager != null) {
                if (connected || audioStarted) {
                    drmManager.setup(this);
                } else {
                    drmManager.terminate();
                }
            }
        }
    }

    private void startMirroringThread() {
        if (DrabeFenServerDebug.DBG) {
            logger.info("startCheckProtectedContent[MirroringThread start]");
        }

        synchronized (mirroringLock) {
            // getLooper blocks until the new thread has prepared its looper and returns null only
            // if the thread is no longer alive.
            mirroringThread = new HandlerThread("MirroringThread");
            mirroringThread.start();
            Looper looper = mirroringThread.getLooper();
            if (looper == null) {
                throw new IllegalStateException(
                        "The looper of Handler Thread for Mirroring is null.");
            }
            mirroringHandler = new Handler(looper, new MirroringHandler(this, null));

            if (mirroringHandler != null) {
                // Message 1 goes at once to the MirroringHandler callback running on the new
                // thread.
                mirroringHandler.sendEmptyMessage(1);
            }
        }
    }

    private void stopMirroringThread() {
        if (DrabeFenServerDebug.DBG) {
            logger.info("stopCheckProtectedContent");
        }

        synchronized (mirroringLock) {
            if (mirroringHandler != null) {
                mirroringHandler.removeMessages(1);
                mirroringHandler.obtainMessage(1)
                .sendToTarget();
                mirroringHandler = null;
            }

            if (mirroringThread != null) {
                try {
                    // Waits up to 500 ms for the thread, then quit() stops its looper; both fields
                    // are cleared so a later start creates a fresh thread.
                    mirroringThread.join(500L);
                } catch (InterruptedException e) {
                }
                mirroringThread.quit();
                mirroringThread = null;
            }
        }
    }

    /**
     * Called by the DAP service once the server is configured and ready to
     * accept connections.
     *
     * @param port
     *            The port number the server is listening on.
     * @return The first IPv4 address of the USB interface, or an empty string
     *         if it has none.
     */
    public String startListening(int port) {
        // Every step holds this instance's monitor, and the waits below release it so other
        // threads can update the state and notify. Any throwable is rethrown unchanged through
        // sneakyThrow, so the checked Exceptions created here reach the caller although the method
        // declares none.
        try {
            synchronized (this) {
                if (DBG) {
                    logger.info("startListening");
                }

                // Connect to the VNC server
                startVncSession(true);

                // Ensure that the VNC server is stopped before we start again.
                ServerStatus status = vncServer.getState().getStatus();
                if (DBG) {
                    logger.info("startListening - VNC server state is " + status.toString());
                }

                // A server in any state other than DISCONNECTED is stopped first; the loop then
                // waits for notifications until the status reads DISCONNECTED, and a status of
                // ERROR triggers another stop before waiting again.
                if (status != ServerStatus.DISCONNECTED) {
                    vncServer.stop();
                    status = vncServer.getState().getStatus();
                }
                while (status != ServerStatus.DISCONNECTED) {
                    if (DBG) {
                        logger.info("startListening - waiting for reset");
                    }

                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }

                    status = vncServer.getState().getStatus();

                    if (status == ServerStatus.ERROR) {
                        if (DBG) {
                            logger.info("startListening - error occurs during reset, retry reset");
                        }
                        vncServer.stop();
                        status = vncServer.getState().getStatus();
                    }
                }

                if (DBG) {
                    logger.info("startListening - reset completed");
                }

                // Start the server
                String addr = buildVncCommand(port);
                if (DBG) {
                    logger.info("startListening - asking VNC server to connect to " + addr);
                }

                // Both results are cleared before the address is sent, so values from an earlier
                // start cannot end the wait below.
                listeningIps = null;
                errorCode = 0;
                // Allowed client ids come from the current application list; setAddress then hands
                // the server the command string.
                vncServer.setAllowedClients(applicationList.getApplicationIds());
                vncServer.setAddress(addr);

                if (DBG) {
                    logger.info("startListening - waiting for listening IPs or an error");
                }

                // A non-null listeningIps or a non-zero errorCode, each written and followed by a
                // notify, ends the wait; errorCode wins when both are set.
                while ((listeningIps == null) && (errorCode == 0)) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (DBG) {
                    logger.info(String.format("startListening - got IPs %s and error %d",
                            listeningIps, errorCode));
                }

                if (errorCode != 0) {
                    throw new Exception(String.format("Error starting VNC server: %d", errorCode));
                }

                try {
                    // The returned address comes from the fixed interface "ncm0", not from
                    // listeningIps; a missing interface throws, and an interface without any IPv4
                    // address gives an empty string.
                    NetworkInterface ni = NetworkInterfaceEx.getByName("ncm0");

                    if (ni == null) {
                        throw new Exception("Unable to start listening: interface is null");
                    }

                    String firstIp = "";
                    for (Enumeration<InetAddress> addresses = ni.getInetAddresses(); addresses
                            .hasMoreElements();) {
                        InetAddress address = addresses.nextElement();
                        if (address instanceof Inet4Address) {
                            firstIp = address.getHostAddress();
                            break;
                        }
                    }
                    if (DBG) {
                        logger.info(String.format(
                                "startListening - first IP address is %s - reporting via UPnP",
                                firstIp));
                    }
                    return firstIp;
                } catch (SocketException e) {
                    throw new Exception("Unable to start listening: socket exception");
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String buildVncCommand(int port) {
        // Locale.ENGLISH keeps the port in ASCII digits; e.g. port 5900 gives
        // "vnccmd:v=1;t=MLL;p=5900;listenany=1".
        return String.format(Locale.ENGLISH, "vnccmd:v=1;t=MLL;p=%d;listenany=1", port);
    }

    /**
     * Passes the given configuration to the VNC server, if connected.
     */
    public void startVncSession(final String localAddress, final int port,
            final int authMode, final List password) {
        // Reads vncServer once into a local, so an unbind on another thread that clears the field
        // cannot cause a null dereference between the check and the call; without a server the
        // configuration is dropped.
        VncServerController server = vncServer;
        if (server != null) {
            server.configure(localAddress, port, authMode, password);
        }
    }

    /**
     * Resets the VNC server.
     */
    @Override
    public void reset() {
        synchronized (this) {
            if (DBG) {
                logger.info("resetVNC");
            }

            // Blocks until the VNC service is bound so vncServer is non-null for stop(); for the
            // same reason as getVncMainState it must not run on the main thread.
            startVncSession(true);

            // Reset the VNC server
            vncServer.stop();
        }
    }

    /**
     * Registers the UPnP server URL of the given interface with the DAP server.
     */
    public void registerUpnpServerUrl(String interfaceName, int port) {
        if (dapServer != null) {
            String url = "HTTP://" + getInterfaceIp(interfaceName) + ":" + Integer.toString(port);
            dapServer.addConfig(interfaceName, "TerminalMode:UPnP-Server", url);
        }
    }

    /**
     * Returns the last attestation nonce.
     */
    public byte[] getAttestationData(String appId, String signature) {
        // Both arguments are ignored; the result is getLastNonce of the attestation object.
        return dapAttestationSupport.getLastNonce();
    }

    /**
     * Signs the provided data using the DAP server key.
     *
     * @param data The data to sign.
     *
     * @return Signed data, or <code>null</code> if signing failed or not
     * signature algorithm is available on the server.
     */
    public byte[] signData(final byte[] data) {
        byte[] signature = null;

        // Each call feeds the data into the shared Signature and sign() produces the result and
        // resets it for the next call; any exception is logged and yields null.
        if (dapSignature != null) {
            try {
                dapSignature.update(data);
                signature = dapSignature.sign();
            } catch (Exception e) {
                if (DBG) {
                    logger.severe("Failed to use RSA encryption");
                }
            }
        }
        return signature;
    }

    /**
     * Returns the Context of the application.
     *
     * @return The Context of the application.
     */
    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Returns the first IPv4 address of the given interface that is neither
     * loopback nor link-local.
     *
     * @return A String representing an IPv4 address, or null if it cannot be
     *         obtained.
     */
    public String getInterfaceIp(String iface) {
        if (iface == null) {
            if (DBG) {
                logger.info("Returning null IP from a null interface request");
            }

            return null;
        }

        try {
            NetworkInterface ni = NetworkInterfaceEx.getByName(iface);

            if (ni == null) {
                return null;
            }

            InetAddress first = null;
            // Walks addresses in the order the interface reports them and takes the first IPv4 one
            // that is neither loopback nor link-local. A null name, an unknown interface, an
            // interface with only link-local IPv4, or a SocketException all give null.
            for (Enumeration<InetAddress> addresses = ni.getInetAddresses(); addresses
                    .hasMoreElements();) {
                InetAddress address = addresses.nextElement();

                if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()
                        && address instanceof Inet4Address) {
                    first = address;
                    break;
                }
            }

            if (first != null) {
                return first.getHostAddress();
            }
        } catch (SocketException e) {
            if (DBG) {
                logger.log(Level.SEVERE, "Failed to get server IP for: " + iface, e);
            }
        }

        return null;
    }

    private ActivityAppInfo registerApplication(ResolveInfo info) {
        ActivityAppInfo appInfo = null;
        // Only activities with non-zero support flags become entries; others are logged as
        // rejected and null is returned.
        int supportFlags = DrabeFenContextTracker.flagsFor(this, info.activityInfo);
        if (supportFlags != 0) {
            if (DBG) {
                logger.info("Adding application: " + info.activityInfo.name);
            }

            int initialFlags = DrabeFenContextTracker.defaultFlagsFor(this, info.activityInfo);
            int trackingFlags = DrabeFenContextTracker.flagsFor(this, info.activityInfo);
            ConnectionInfo connInfo = DrabeFenContextTracker
                    .resolveGroup(this, info.activityInfo);

            appInfo = new ActivityAppInfo(trackingFlags, initialFlags,
                    connInfo, this, activityManager,
                    info.activityInfo, packageManager, this);
            applicationList.registerCustomUi(appInfo);
        } else {
            if (DBG) {
                logger.info("Rejecting application: " + info.activityInfo.name);
            }
        }
        return appInfo;
    }

    /**
     * Called when an application has been added.
     */
    public void onApplicationAdded(AppProfile application) {
        if (DrabeFenServerDebug.DBG) {
            logger.info(application.getPackageName() + " was added");
        }
        // Each addition raises the count by one and publishes it, then refreshes the app's
        // visibility.
        appCount++;
        sendApplicationCount();
        updateCertificateVisibility(application);
    }

    /**
     * Called when an application has been removed.
     */
    public void onApplicationRemoved(AppProfile application) {
        if (DrabeFenServerDebug.DBG) {
            logger.info(application.getPackageName() + " was removed");
        }

        // Event mappings are refreshed from the client device's application list before the
        // removal; clientDevice must be set, which createClientDevice does during initialisation.
        VncServerController server = vncServer;
        if (server != null) {
            server.setEventMappings(clientDevice.getApplicationList());
        }

        try {
            // Looks the app up by package and removes it by its session id; if the lookup throws
            // ApplicationException the count stays unchanged.
            AppInfo2 appInfo = applicationList
                    .getApplicationByPackage(application.getPackageInfo().packageName);

            Integer appHandle = appInfo.getSession().getId();

            applicationList.removeEntry(appHandle);
            appCount--;
            sendApplicationCount();
        } catch (ApplicationException e) {
            ;
        }
    }

    /**
     * Called when an application has changed.
     */
    public void onApplicationChanged(AppProfile application) {
        if (DrabeFenServerDebug.DBG) {
            logger.info(application.getPackageName() + " has changed");
        }
        updateCertificateVisibility(application);
    }

    public void onApplicationStatusChanged(String packageName, int status) {
        if (packageName == null) {
            return;
        }

        // 0 is unknown, 3 is not running
        if (status == 0) {
            if (DrabeFenServerDebug.DBG) {
                logger.warning("Unknown application status code received, using 'Notrunning' as default");
            }
            status = 3;
        }

        try {
            ActivityManager am = (ActivityManager) getContext().getSystemService(
                    Context.ACTIVITY_SERVICE);
            // Only the single top task is checked; an empty task list gives no top package.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            String taskPackage = tasks.isEmpty() ? null : tasks.get(0).topActivity.getPackageName();

            // Throws ApplicationException for an unknown package, which silently ends the whole
            // method, including the audio-context reset below.
            final AppInfo2 foundApp =
                    applicationList.getApplicationByPackage(packageName);

            // 1 is foreground
            if ((status == 1)
                    && (!packageName.equals(taskPackage))) {
                // A foreground report for an app that is not yet the top task starts a
                // ForegroundWaitThread instead of setting the status at once. A different app from
                // the last one replaces any running worker, while the same app only gets a worker
                // if none is alive; e.g. status 1 for app A while B is on top starts a worker for
                // A, and a second such report for A while that worker lives is ignored.
                if ((lastApplication == null)
                        || (!lastApplication.getPackageName().equals(foundApp.getPackageName()))) {

                    synchronized (workerLock) {
                        // Interrupt the worker thread if it's running
                        if ((workerThread != null) && workerThread.isAlive()) {
                            interruptWorker();
                        }

                        if (!destroyed) {
                            lastApplication = foundApp;
                            workerThread = new ForegroundWaitThread(this, foundApp, status);
                            workerThread.start();
                        }
                    }
                } else {
                    synchronized (workerLock) {
                        // Start the worker thread unless it is already waiting
                        if (((workerThread == null) || !workerThread.isAlive())
                                && (!destroyed)) {
                            workerThread = new ForegroundWaitThread(this, foundApp, status);
                            workerThread.start();
                        }
                    }
                }
            } else {
                // Interrupt the worker thread if it's running and this status
                // change is about the same
                // app that it's waiting for.
                synchronized (workerLock) {
                    if ((workerThread != null) && (lastApplication != null)
                            && (lastApplication.getPackageName()
                                    .equals(foundApp.getPackageName()))) {
                        interruptWorker();
                        lastApplication = null;
                    }
                }
                // The status is set directly for every non-foreground report and for a foreground
                // report about the app already on top.
                foundApp.setStatus(status);
            }

            if (status == 3) {
                // Always set the audio context for the app when the app is
                // notrunning.
                rtpServer.setAppAudioContext(foundApp.getSession().getId(), null);
            }
        } catch (ApplicationException e) {
            // Ignore missing application here.
        }
    }

    /**
     * Sets the RTP audio context of the given application.
     *
     * @param packageName The package name of the application.
     * @param sessions The audio sessions.
     */
    public void updateRtpChannel(String packageName, int[] sessions) {
        try {
            final AppInfo2 foundApp = applicationList
                    .getApplicationByPackage(packageName);
            rtpServer.setAppAudioContext(foundApp.getSession().getId(), sessions);
        } catch (ApplicationException e) {
            // An unknown package falls back to session id 0 for the audio context.
            rtpServer.setAppAudioContext(0, sessions);
        }
    }

    /* Called with an updated list of installed applications. */
    public void updateApplicationList(List installedApps) {
        // The raw list goes to the VNC server even when null; only a non-null list is loaded and
        // added to appCount by its size.
        VncServerController server = vncServer;
        if (server != null) {
            server.setEventMappings(installedApps);
        }
        if (installedApps != null) {
            applicationList.loadInstalledApps(installedApps, packageManager, activityManager, this);
            appCount += installedApps.size();
            sendApplicationCount();
        }
    }

    @Override
    public ClientListener2 getCallbacks() {
        return clientDevice;
    }

    /**
     * getCallbacks returns clientDevice, so after releaseClientDevice this does nothing.
     */
    public void refreshClientDevice() {
        ClientListener2 callbackInterface = getCallbacks();
        if (callbackInterface != null) {
            callbackInterface.onStopped();
        }
    }

    /**
     * Registers a fresh DrabeFenAppInfo for the app and sets its session visibility with
     * currentPort: setTimeout when isAppAllowed accepts it, setLimit otherwise. A
     * ProtocolException is logged and not retried.
     */
    void updateCertificateVisibility(AppProfile application) {
        VncServerController server = vncServer;
        if (server != null) {
            server.setEventMappings(clientDevice.getApplicationList());
        }

        // Get the application visibility status
        DrabeFenAppInfo mlApplication = new DrabeFenAppInfo(application, packageManager,
                activityManager, this);

        RemoteSession session = applicationList.registerMlAware(mlApplication);

        if (isAppAllowed(mlApplication)) {
            try {
                session.setTimeout(currentPort);
            } catch (ProtocolException e) {
                if (DBG) {
                    logger.severe("Certificate visibility status update failed");
                }
            }
        } else {
            try {
                session.setLimit(currentPort);
            } catch (ProtocolException e) {
                if (DBG) {
                    logger.severe("Certificate visibility status update failed");
                }
            }
        }
    }

    public void onClientProfileChanged(int port, ConnectionState profile) {
        // Reads the old channel before clientProfile is overwritten, so the display comparison
        // below sees both the previous and the new value.
        ChannelInfo oldChannel = ((clientProfile != null) ? clientProfile.getChannelInfo() : null);
        currentPort = port;
        clientProfile = profile;
        // profile must be non-null, since sendAnalyticsInfo and the endpoint lookup below
        // dereference it.
        sendAnalyticsInfo();

        String clientBtAddr = null;
        ServerInfo info = clientProfile.getEndpoint();
        if (info != null) {
            clientBtAddr = info.address;
        }

        // Passes a null address when the profile has no endpoint.
        if (bluetoothAudio != null) {
            bluetoothAudio.setClientBluetoothAddress(clientBtAddr);
        }

        // Icons are cleaned up only when the display channel differs, e.g. an old id/type of
        // 128/64 against a new 128/128.
        if (!isSameDisplayConfig(oldChannel, clientProfile.getChannelInfo())) {
            applicationList.cleanupIcons();
        }

    }

    public void onUpnpConnectionEstablished() {
        if (DBG) {
            logger.info("UPnP Connection established");
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this
                .getBaseContext());
        // The connected-once flag is written only on the first connection; apply() saves it
        // asynchronously.
        if (pref.getBoolean("vnc_drabefen_connected_once", false) == false) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("vnc_drabefen_connected_once", true);
            editor.apply();
        }
        ClientListener2 callbackInterface = getCallbacks();
        if (callbackInterface != null) {
            callbackInterface.onStarted();
        }

        // Sent through the application context with no package restriction, after the client
        // device has been told about the start.
        Intent myIntent = new Intent("com.velnenor.drabefen.intent.action.ACTION_UPNP_REACHABLE");
        getApplicationContext().sendBroadcast(myIntent);
    }

    private boolean isSameDisplayConfig(ChannelInfo oldChannelInfo,
            ChannelInfo newChannelInfo) {
        boolean isSameDisplayConfig = true;

        // A null channel on either side compares as id=128 and type=128; null and (128,128) are equal,
        // null and (128,64) differ.
        if (oldChannelInfo == null) {
            if (newChannelInfo != null) {
                // A missing channel counts as 128/128
                if (newChannelInfo.id != 128 || newChannelInfo.type != 128) {
                    isSameDisplayConfig = false;
                }
            }
        } else {
            if (newChannelInfo == null) {
                // A missing channel counts as 128/128
                if (oldChannelInfo.id != 128 || oldChannelInfo.type != 128) {
                    isSameDisplayConfig = false;
                }
            } else {
                // Two non-null channels are equal only when both id and type match, e.g. (5,128)
                // and (5,64) differ.
                if (oldChannelInfo.id != newChannelInfo.id
                        || oldChannelInfo.type != newChannelInfo.type) {
                    isSameDisplayConfig = false;
                }
            }
        }

        return isSameDisplayConfig;
    }

    public boolean isAppAllowed(AppInfo2 appInfo) {

        // Delegates to the application manager with the current client profile, which is null
        // before the first profile change.
        return applicationList.isPackageListed(appInfo, clientProfile);
    }

    public boolean addApplication(AppInfo2 application) {
        // Passes the UPnP listener, the current port and the current profile to the application
        // manager's check.
        return applicationList.isAllowedFor(application, callbacks, currentPort, clientProfile);
    }

    /**
     * Returns the main state of the VNC server.
     * <p>
     * Note: This method must not be called on the main thread, as it will block
     * until the server is connected.
     */
    public ServerStatus getVncMainState() {
        ServerStatus result;

        synchronized (this) {
            if (DBG) {
                logger.info("Getting VncServer main state");
            }

            // Blocks until bound while holding the monitor, which wait releases for the thread
            // that sets vncServer, so the dereference below does not see null.
            startVncSession(true);

            result = vncServer.getState().getStatus();
        }

        return result;
    }

    public boolean sendVncCommand(boolean deregistration, boolean abort) {
        // The local copy guards against vncServer being cleared concurrently; without a server
        // nothing is sent and false is returned.
        VncServerController server = vncServer;
        if (server != null) {
            return server.tryAcceptConnection(deregistration, abort);
        }
        return false;
    }

    public synchronized boolean stopUpnp() {
        // Returns true only when no restart is in progress and no ProtocolException occurred.
        // upnpRunning is cleared even when nothing was running, but a failing flush throws before
        // that line and leaves it true.
        boolean ret = false;
        try {
            if (upnpRunning) {
                if (DrabeFenServerDebug.DBG) {
                    logger.info("Stopping UPnP");
                }

                // Flush everything
                upnpDevice.flush();

                // Shut down the servers
                shutdownServers();
            }

            upnpRunning = false;

            if (!upnpStarting) {
                ret = true;
            }

        } catch (ProtocolException e) {
            if (DBG) {
                logger.severe("Failed to stop UPnP device");
            }
        }
        return ret;
    }

}
