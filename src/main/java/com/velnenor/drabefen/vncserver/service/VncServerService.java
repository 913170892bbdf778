/*
 * Runs a remote-display server as an Android service. It creates one ClientSession when bound,
 * sends it commands parsed into Base64StringEncoder objects, and tracks its progress through the
 * DISCONNECTED, CONNECTING, LISTENING, RUNNING and ERROR statuses held in a ServerState2. A
 * command passed to sendCommand either starts the session, resets a live one, or waits in
 * deferredMessage until the current session ends. Callbacks from BlockingManager and
 * DrabeFenContextTracker become session calls, or client callbacks posted to the main-thread
 * Handler. Errors go through reportError, which records the status, notifies clients and may
 * restart listening. The static accessors take the service as a parameter so that other classes
 * can read and write its private fields.
 */
package com.velnenor.drabefen.vncserver.service;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;

import com.velnenor.drabefen.server11.R;
import com.velnenor.drabefen.service.DrabeFenProtectedContent;
import com.velnenor.drabefen.service.DrabeFenServerApp;
import com.velnenor.drabefen.service.DrabeFenServerDebug;
import com.velnenor.drabefen.service.DrabeFenVncServerService;
import com.velnenor.drabefen.vncserver.activity.VNCMobileServer;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import unnamed.AcmsWrapper;
import unnamed.ClientDisplayConfiguration;
import unnamed.ContextEntry;
import unnamed.DeviceStatus;
import unnamed.FramebufferBlockingNotification;
import unnamed.ApplicationManager;
import unnamed.BlockingManager;
import unnamed.BlockingListener;
import unnamed.LogFileManager;
import unnamed.Base64StringEncoder;
import unnamed.ClientSession;
import unnamed.ProtocolException2;
import unnamed.ServerState2;
import unnamed.ServerStatus;
import unnamed.DrabeFenContextTracker;
import unnamed.ContextListener;
import unnamed.BluetoothHeadsetProxy;
import unnamed.LicenseLoader;
import unnamed.ErrorNotifier;
import unnamed.UserPresentReceiver;
import unnamed.ClientNotifyTask;
import unnamed.FbBlockingNotifier;
import unnamed.FbUnblockedNotifier;
import unnamed.ServiceStartTask;
import unnamed.ServiceFlagTask;
import unnamed.ToastTask;
import unnamed.ClientCallback2;
import unnamed.ConnectionHolder;
import unnamed.VncServerEventHandler;
import unnamed.VncServerBinder;
import unnamed.TcpInBearer;

/**
 * Listens both to framebuffer blocking events and to context, focus and orientation events; the
 * constructor subscribes to both sources.
 */
public class VncServerService extends Service implements BlockingListener,
        ContextListener {
    private static final Logger logger = Logger.getLogger("com.lantarex.sample.vncservice");

    /**
     * Stays null until createServer succeeds and becomes null again in onDestroy. Most methods
     * dereference it directly, so they assume a bind with BIND_SERVICE_ACTION has already
     * happened.
     */
    public ClientSession session;

    /**
     * Set once a session has been started; allows listening to be restarted after errors.
     */
    private boolean started;

    /**
     * Set by sendCommand from a parsed command string. startSession copies it into listenCommand
     * and lastCommand, and stopSession applies it. Both clear it again when the session call
     * throws.
     */
    private Base64StringEncoder pendingCommand;

    /**
     * Code that changes the status usually assigns a new ServerState2 instead of changing the old
     * one, so a reader holding the old object keeps a consistent snapshot.
     */
    private ServerState2 state = new ServerState2(ServerStatus.DISCONNECTED);

    private VncServerEventHandler eventHandler;

    /**
     * An empty string means no command is waiting. A non-empty value is replayed by
     * applyDeferredMessage once the current session has been disconnected or has failed.
     */
    private String deferredMessage = "";

    /**
     * Holds -1 until onOrientationChanged reports a value.
     */
    private int orientation = -1;

    private ClientDisplayConfiguration displayConfig = null;

    /**
     * Selects the value of feature bits 27..28 in sendDeviceStatus: 0 writes 2, 1 writes 3, and
     * any other value, including the initial -1, leaves those bits unchanged.
     */
    private int displayMode = -1;

    /**
     * Only applyFlags assigns this field, and it only sets it to true. From then on, flagA and
     * flagB decide bits 8..11 of every device status reply.
     */
    private boolean featureOverride = false;

    /**
     * Chooses 3 or 2 for feature bits 10..11 when featureOverride is set.
     */
    private boolean flagA = false;

    /**
     * Chooses 3 or 2 for feature bits 8..9 when featureOverride is set.
     */
    private boolean flagB = false;

    private AcmsWrapper acmsWrapper;

    /**
     * The command the last session was started with.
     */
    private Base64StringEncoder lastCommand;

    /**
     * Copied from pendingCommand by startSession and passed to the session again by
     * startListening, so a restart listens with the same command.
     */
    private Base64StringEncoder listenCommand;

    /**
     * Built once in createServer and sent by stopListening.
     */
    private Base64StringEncoder stopCommand;

    private PowerManager powerManager;

    private PowerManager.WakeLock wakeLock;

    /**
     * Records whether wakeLock is held, so setScreenSaverDisabled acquires and releases it only on
     * real changes and each acquire is matched by one release.
     */
    private boolean screenSaverDisabled;

    private static final long[] vibratePattern = {1500, 250};

    /**
     * Read through getServerMajorVersion; only this field's initializer assigns it.
     */
    private int connectionType = 1;

    /**
     * Read through getServerMinorVersion; only this field's initializer assigns it.
     */
    private int connectionLevel = 1;

    private final Rect frameRect = new Rect();

    /**
     * The latest context list given to onContextChanged. It is null until the first call, and
     * while it is null containsContextId accepts every id.
     */
    private List contextList = null;

    private DrabeFenProtectedContent protectedContent;

    private boolean ready = false;

    private final BlockingManager blockingManager;

    private HashSet allowedIds = new HashSet();

    private ActivityManager activityManager;

    /**
     * True only while sendBackKeyEvents is inside its loop; the finally block clears it on every
     * exit.
     */
    private boolean backKeySent = false;

    /**
     * Whether the last updateNotification call put the service in the foreground.
     */
    boolean ongoing;

    /**
     * The start id from the latest onStartCommand call, so that stopSelf(int) stops only when no
     * newer start request has arrived.
     */
    private int startId;

    /**
     * Together with pendingId, a task that cancelTimeout either drops or runs at once, depending
     * on the reason it is given.
     */
    private Runnable pendingTask;

    private int pendingId;

    private int contextIndex = 0;

    private boolean resetPending;

    private ConnectionHolder connections = null;

    /**
     * Created when the service is constructed, which Android does on the main thread. Everything
     * posted here, such as toasts and client callbacks, therefore runs on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    private HandlerThread handlerThread;

    /**
     * Bound to handlerThread's looper in onCreate, so its tasks run off the main thread, for
     * example the reset work posted by onStartCommand.
     */
    private Handler asyncHandler;

    /**
     * Registered for ACTION_USER_PRESENT in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver userPresentReceiver = new UserPresentReceiver(this);

    private Runnable timeoutTask;

    private BluetoothHeadsetProxy headsetProxy;

    private Notification.Builder notificationBuilder;

    private boolean keepAlive;

    private DrabeFenContextTracker contextTracker = new DrabeFenContextTracker(this);

    private String lastMessage;

    private int driveMode;

    private int appliedOrientation = -1;

    private boolean rotationAllowed;

    private boolean rotationCheckPending;

    private boolean stopRequested;

    private boolean lcdSleepDialogPending;

    public static final String BIND_SERVICE_ACTION = "com.velnenor.drabefen.vncserver.ACTION_BIND_SERVICE";

    public static final String STOP_SERVICE_ACTION = "com.velnenor.drabefen.intent.action.ACTION_STOP_SERVICE";

    /**
     * Has the same value as RUN_ACTION; onStartCommand accepts either one.
     */
    public static final String ACTION_RUN = "com.velnenor.drabefen.vncserver.ACTION_RUN";

    private static final String RESET_ACTION = "com.velnenor.drabefen.vncserver.ACTION_RESET";

    private static final String STOP_ACTION = "com.velnenor.drabefen.vncserver.ACTION_STOP";

    private static final String RUN_ACTION = "com.velnenor.drabefen.vncserver.ACTION_RUN";

    /**
     * Boolean extra read for RESET_ACTION; when it is missing, onStartCommand uses true.
     */
    private static final String FLAG_VALUE_EXTRA = "com.velnenor.drabefen.vncserver.wait_for_flush_extra";

    public static Logger getLogger() {
        return logger;
    }

    public static ClientDisplayConfiguration getClientDisplayConfiguration(VncServerService service) {
        return service.displayConfig;
    }

    public static Rect getScreenRect(VncServerService service) {
        return service.frameRect;
    }

    public static HashSet getListeners(VncServerService service) {
        return service.allowedIds;
    }

    public static void notifyListeners(VncServerService service, ClientCallback2 callback) {
        service.postClientCallback(callback);
    }

    public static ServerState2 getServerState(VncServerService service) {
        return service.state;
    }

    /**
     * Setters of this kind return the value they assign, so a caller can use the assignment inside
     * an expression.
     */
    public static ServerState2 setServerState(VncServerService service, ServerState2 state) {
        service.state = state;
        return state;
    }

    public static int getStartId(VncServerService service) {
        return service.startId;
    }

    public static Base64StringEncoder getPendingRequest(VncServerService service) {
        return service.pendingCommand;
    }

    /**
     * Passes the string on to sendCommand, which parses it and starts, resets or defers the
     * session.
     */
    public static void setServerAddress(VncServerService service, String msg, boolean ready) {
        service.sendCommand(msg, ready);
    }

    public static boolean getRunningFlag(VncServerService service) {
        return service.flagA;
    }

    public static boolean setRunningFlag(VncServerService service, boolean flag) {
        service.flagA = flag;
        return flag;
    }

    public static boolean getSecondaryFlag(VncServerService service) {
        return service.flagB;
    }

    public static boolean setSecondaryFlag(VncServerService service, boolean flag) {
        service.flagB = flag;
        return flag;
    }

    /**
     * Switches on flag-controlled feature bits for good, then asks the client for a new device
     * status; returns false if that request throws.
     */
    public static boolean applyFlags(VncServerService service) {
        // Flags set explicitly go into the device status reply from now on.
        service.featureOverride = true;
        // The override only takes effect in later sendDeviceStatus calls; this call just triggers
        // the exchange.
        return service.requestDeviceStatus();
    }

    /**
     * Calls disconnect, which also replays any deferred command.
     */
    public static void applyEnabled(VncServerService service, boolean currentConnectionValid) {
        service.disconnect(currentConnectionValid);
    }

    public static void disconnect(VncServerService service) {
        service.resetConnection();
    }

    public static void notifyStateChanged(VncServerService service) {
        service.updateNotification();
    }

    /**
     * Sends the device status rather than only checking it; returns false when there is no
     * ConnectionHolder or when sending throws.
     */
    public static boolean isDeviceStatusAccepted(VncServerService service) {
        return service.sendDeviceStatus();
    }

    public static int getRequestedOrientation(VncServerService service) {
        return service.orientation;
    }

    public static int setRequestedOrientation(VncServerService service, int orientation) {
        service.orientation = orientation;
        return orientation;
    }

    public static ClientDisplayConfiguration setClientDisplayConfiguration(VncServerService service,
            ClientDisplayConfiguration displayConfig) {
        service.displayConfig = displayConfig;
        return displayConfig;
    }

    public static ConnectionHolder getConnectionHolder(VncServerService service) {
        return service.connections;
    }

    public static ConnectionHolder setConnectionHolder(VncServerService service,
            ConnectionHolder connections) {
        service.connections = connections;
        return connections;
    }

    public static BlockingManager getDisplayController(VncServerService service) {
        return service.blockingManager;
    }

    public static DrabeFenContextTracker getInputManager(VncServerService service) {
        return service.contextTracker;
    }

    /**
     * Presses Back on the device through the session until a different app is on top.
     */
    public static void closeTopApplication(VncServerService service, ClientSession session) {
        service.sendBackKeyEvents(session);
    }

    public static int getDeviceOrientation(VncServerService service) {
        return service.displayMode;
    }

    public static int setDeviceOrientation(VncServerService service, int displayMode) {
        service.displayMode = displayMode;
        return displayMode;
    }

    public static int setAppliedOrientation(VncServerService service, int orientation) {
        service.appliedOrientation = orientation;
        return orientation;
    }

    public static boolean isRotationAllowed(VncServerService service) {
        return service.rotationAllowed;
    }

    public static boolean isRotationCheckPending(VncServerService service) {
        return service.rotationCheckPending;
    }

    public static boolean setRotationCheckPending(VncServerService service, boolean pending) {
        service.rotationCheckPending = pending;
        return pending;
    }

    /**
     * Drive mode is the device-status drive field (0x20000 disabled, 0x30000 enabled, 0 none).
     */
    public static int setDriveMode(VncServerService service, int driveMode) {
        service.driveMode = driveMode;
        return driveMode;
    }

    public static int getDriveMode(VncServerService service) {
        return service.driveMode;
    }

    public static String getClientAddress(VncServerService service) {
        return service.lastMessage;
    }

    public static String setClientAddress(VncServerService service, String address) {
        service.lastMessage = address;
        return address;
    }

    public static boolean setSessionActive(VncServerService service, boolean active) {
        service.started = active;
        return active;
    }

    public static int getServerMajorVersion(VncServerService service) {
        return service.connectionType;
    }

    public static int getServerMinorVersion(VncServerService service) {
        return service.connectionLevel;
    }

    public static boolean isAutoRestartEnabled(VncServerService service) {
        return service.keepAlive;
    }

    public static boolean setRestartPending(VncServerService service, boolean pending) {
        service.resetPending = pending;
        return pending;
    }

    public static boolean isRestartRequested(VncServerService service) {
        return service.resetPending;
    }

    /**
     * Applies listenCommand to the session again.
     */
    public static void restart(VncServerService service) {
        service.startListening();
    }

    /**
     * Releases the screen wake lock if it is held.
     */
    public static void onServerStopped(VncServerService service) {
        service.setScreenSaverDisabled(false);
    }

    public static void stopServer(VncServerService service) {
        service.stopListening();
    }

    public static boolean setStopRequested(VncServerService service, boolean requested) {
        service.stopRequested = requested;
        return requested;
    }

    /**
     * Only refreshes the notification and the foreground state.
     */
    public static void performStart(VncServerService service) {
        service.updateNotification();
    }

    public static Handler getHandler(VncServerService service) {
        return service.asyncHandler;
    }

    public static VncServerEventHandler getErrorReporter(VncServerService service) {
        return service.eventHandler;
    }

    public static boolean isLcdSleepDialogPending(VncServerService service) {
        return service.lcdSleepDialogPending;
    }

    public static boolean setLcdSleepDialogPending(VncServerService service, boolean pending) {
        service.lcdSleepDialogPending = pending;
        return pending;
    }

    /**
     * blockingManager is final, so it has to be built here. Both listener registrations happen at
     * construction, before onCreate runs.
     */
    public VncServerService() {
        contextTracker.addListener(this);
        blockingManager = new BlockingManager(this, mainHandler, contextTracker);
        blockingManager.setListener(this);
    }

    /**
     * If ready is true and a session is active (neither DISCONNECTED nor ERROR), the command is
     * stored in deferredMessage. Otherwise it is parsed into pendingCommand: from DISCONNECTED the
     * session starts, and from any other status the connection is reset. A parse failure drops the
     * command and reports the error code.
     */
    private void sendCommand(final String msg, boolean ready) {
        synchronized (this) {
            if (ready && state.getStatus() != ServerStatus.DISCONNECTED
                    && state.getStatus() != ServerStatus.ERROR) {
                deferredMessage = msg;
            } else {
                // Captured before the reset, because resetConnection changes the status to
                // DISCONNECTED.
                boolean wasRunning = state.getStatus() == ServerStatus.RUNNING;
                try {
                    synchronized (this) {
                        pendingCommand = new Base64StringEncoder();
                        pendingCommand.parseCommand(msg);
                    }
                    if (state.getStatus() == ServerStatus.DISCONNECTED) {
                        startSession();
                    } else {
                        resetConnection();
                    }
                    // Skips the error path once the command has been handled.
                    return;
                } catch (ProtocolException2 e) {
                    boolean currentConnectionValid;
                    synchronized (this) {
                        pendingCommand = null;
                        // currentConnectionValid is false when a session was RUNNING, so
                        // reportError keeps the running status instead of replacing it with ERROR.
                        currentConnectionValid = !wasRunning;
                    }
                    reportError(e.code, currentConnectionValid);
                }
            }
        }
    }

    /**
     * Records the current top app, then loops while the same app is still on top. Each pass waits
     * 800 ms, checks again, and sends one Back key down/up pair with session focus on. The loop
     * ends as soon as the top app changes, and a toast is shown if at least one key was sent.
     */
    private void sendBackKeyEvents(ClientSession session) {
        try {
            boolean showToast = false;
            backKeySent = false;

            // Set the top most application.
            Context context = this.getApplicationContext();
            protectedContent.setPreviousApp(context);

            while (!protectedContent.isCurrentTopAppDifferentFromPreviousApp(activityManager)) {
                if (DrabeFenServerDebug.DBG) {
                    Log.i("DrabeFenServer", "sendBackKeyEvent: send KeyEvent.KEYCODE_BACK");
                }
                backKeySent = true;
                final int keyCode = KeyEvent.KEYCODE_BACK;

                // Gives the previous Back press time to take effect before the top app is checked
                // again. Blocks the calling thread.
                Thread.sleep(800);

                if (!protectedContent.isCurrentTopAppDifferentFromPreviousApp(activityManager)) {
                    long when = SystemClock.uptimeMillis();
                    long now = SystemClock.uptimeMillis();
                    // Focus is enabled only around the two key events and switched off straight
                    // after.
                    session.setFocus(true);
                    session.sendKey(new KeyEvent(when, now,
                            KeyEvent.ACTION_DOWN, keyCode, 0));
                    long later = SystemClock.uptimeMillis();
                    session.sendKey(new KeyEvent(when, later,
                            KeyEvent.ACTION_UP, keyCode, 0));
                    session.setFocus(false);
                    showToast = true;
                } else {
                    if (DrabeFenServerDebug.DBG) {
                        Log.i("DrabeFenServer", "sendBackKeyEvent: break");
                    }
                    break;
                }
            }
            if (showToast) {
                String toastText = this.getResources().getString(
                        R.string.mil_strings_toast_drm_could_not_mirroring_txt);
                showToast(toastText);
            }
        } catch (ProtocolException2 vncEx) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                Log.e("DrabeFenServer", "sendBackKeyEvent: VncException["
                        + vncEx.toString() + "]");
            } else {
                Log.e("DrabeFenServer", "sendBackKeyEvent: VncException["
                        + vncEx.code + "]");
            }
        } catch (InterruptedException interruptedEx) {
            Log.e("DrabeFenServer", "sendBackKeyEvent: InterruptedException["
                    + interruptedEx.toString() + "]");
        } finally {
            // Runs on every exit, including exceptions, so the flag never stays set.
            backKeySent = false;
        }
    }

    /**
     * ClientNotifyTask runs the callback on the main thread, whatever thread the event came from.
     */
    private void postClientCallback(ClientCallback2 callback) {
        mainHandler.post(new ClientNotifyTask(this, callback));
    }

    /**
     * Resets the status under the lock, then disconnects the session outside it and replays any
     * deferred command. Because the status is already DISCONNECTED, the replayed command can start
     * a new session.
     */
    private void disconnect(boolean currentConnectionValid) {
        synchronized (this) {
            started = false;
            state = new ServerState2(ServerStatus.DISCONNECTED);
        }
        if (session != null) {
            session.disconnect(currentConnectionValid);
        }
        applyDeferredMessage();
    }

    /**
     * Only changes from off to on or from on to off touch the wake lock, so repeated calls with
     * the same value do nothing.
     */
    private void setScreenSaverDisabled(boolean isscreensaverDisabled) {
        if (DrabeFenServerDebug.DBG) {
            logger.info("Disable screensaver: " + isscreensaverDisabled);
        }

        if (isscreensaverDisabled && !screenSaverDisabled) {
            wakeLock.acquire();

            // Wake up the screen as well.
            powerManager.userActivity(SystemClock.uptimeMillis(), false);

            screenSaverDisabled = true;
        } else if (!isscreensaverDisabled && screenSaverDisabled) {
            wakeLock.release();
            screenSaverDisabled = false;
        }
    }

    /**
     * Returns true once the request has been issued, false if the session throws.
     */
    private boolean requestDeviceStatus() {
        try {
            if (DrabeFenServerDebug.DBG) {
                logger.info("Requesting new DS");
            }
            session.requestStatus();
            return true;
        } catch (ProtocolException2 vncEx) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                logger.log(Level.SEVERE, "Unable to request device status reply", vncEx);
            } else {
                logger.log(Level.SEVERE, "Unable to request device status reply : " + vncEx.code);
            }

            return false;
        }
    }

    /**
     * Marks the session as started, so reportError may restart listening, and keeps pendingCommand
     * as both the listen command and the last command. On failure the connection is reset, the
     * event handler gets the error code, and the pending command is dropped.
     */
    public void startSession() {
        try {
            synchronized (this) {
                started = true;
                listenCommand = pendingCommand;
                lastCommand = pendingCommand;
            }

            configureServer();

            session.start2();
        } catch (ProtocolException2 vncEx) {
            resetConnection();

            eventHandler.onFailure(null, vncEx.code, null);
            synchronized (this) {
                pendingCommand = null;
            }
        }
    }

    /**
     * Applies the pending command as the session callback and starts the service with ACTION_RUN.
     * The command is cleared afterwards only if it is still the same object; a command that
     * sendCommand stored in the meantime survives.
     */
    public void stopSession() {
        try {
            Base64StringEncoder command;
            synchronized (this) {
                command = pendingCommand;
            }

            if (command != null) {
                session.setCallback(command);
                startServiceAction();
            }

            synchronized (this) {
                if (pendingCommand == command) {
                    pendingCommand = null;
                }
            }
        } catch (ProtocolException2 vncEx) {
            resetConnection();
            eventHandler.onFailure(null, vncEx.code, null);
        }
    }

    /**
     * Returns true when no context list has been received yet. When a list exists, it returns true
     * only if a non-null pair has a ContextEntry with this id, and null pairs or null entries are
     * skipped.
     */
    private boolean containsContextId(int id) {
        List stackCopy = contextList;

        if (stackCopy != null) {
            for (Iterator it = stackCopy.iterator(); it.hasNext();) {
                Pair entry = (Pair) it.next();

                if (entry == null || entry.second == null || id != ((ContextEntry) entry.second).getId()) {
                    continue;
                }

                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Creates a new helper for each launch; the id is passed through unchanged.
     */
    private void launchCarHome(int id) {
        DrabeFenVncServerService mlServerService = new DrabeFenVncServerService(getApplicationContext());
        mlServerService.launchCarHomeApplication(id);
    }

    /**
     * Makes sure a secondary DeviceStatus exists, falling back to the primary or to a new status
     * with no features. It then sets bits 27..28 from displayMode and bits 8..11 from the flags,
     * and sends the result. Example: base 0, displayMode 1, override on, flagA true, flagB false
     * gives 0x18000000 | 0xC00 | 0x200 = 0x18000E00.
     */
    private boolean sendDeviceStatus() {
        if (connections == null) {
            return false;
        }
        // The primary status is created and copied over only when it is missing, so later calls
        // reuse the stored objects.
        if (ConnectionHolder.getSecondary(connections) == null) {
            if (ConnectionHolder.getPrimary(connections) == null) {
                ConnectionHolder.setPrimary(connections, new DeviceStatus(0));
            }
            ConnectionHolder.setSecondary(connections, ConnectionHolder.getPrimary(connections));
        }
        int defaultFeatures = ConnectionHolder.getSecondary(connections).getFeatures();

        // Replace the two bits at 27..28 according to the display mode.
        switch (displayMode) {
        case 0:
            // Example: base 0x08000000 with displayMode 0 clears both bits and writes 2<<27, which
            // gives 0x10000000.
            defaultFeatures = (defaultFeatures & ~(3 << 27))
                    | (2 << 27);
            break;
        case 1:
            defaultFeatures = (defaultFeatures & ~(3 << 27))
                    | (3 << 27);
            break;
        }

        int features = defaultFeatures;
        if (featureOverride) {
            int mask = (3 << 10) | (3 << 8);
            int newFeatures = 0;

            features = defaultFeatures;
            features &= ~mask;

            newFeatures |= flagA ? (3 << 10) : (2 << 10);
            newFeatures |= flagB ? (3 << 8) : (2 << 8);
            features |= newFeatures;
        } else {
            int mask = (3 << 10) | (3 << 8);
            int newFeatures = 0;

            features = defaultFeatures;
            features &= ~mask;
            features |= newFeatures;
        }

        try {
            if (DrabeFenServerDebug.DBG) {
                logger.info(String.format(
                        "Sending DS reply with defined features 0x%08x", features));
            }
            session.sendStatus(new DeviceStatus(features));
            return true;
        } catch (ProtocolException2 vncEx) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                logger.log(Level.SEVERE, "Unable to send specific device status reply", vncEx);
            } else {
                logger.log(Level.SEVERE, "Unable to send specific device status reply : " + vncEx.code);
            }
        }

        return false;
    }

    private void launchHomeDefault() {
        // Id 0 is used whenever focus changes.
        launchCarHome(0);
    }

    /**
     * Always removes the timeout task. The pending task is removed from the queue too, but it runs
     * at once unless the reason is -1 or equals pendingId. onDestroy passes -1, so nothing runs
     * during teardown.
     */
    private void cancelTimeout(int reason) {
        if (timeoutTask != null) {
            mainHandler.removeCallbacks(timeoutTask);
        }
        timeoutTask = null;

        if (pendingTask != null) {
            mainHandler.removeCallbacks(pendingTask);

            if (reason != -1 && reason != pendingId) {
                pendingTask.run();
            }
        }
        pendingTask = null;
    }

    private void buildNotification() {
        // Created once in onCreate and reused by every updateNotification call; setWhen(0) hides
        // the timestamp.
        notificationBuilder = new Notification.Builder(this).setWhen(0)
            .setSmallIcon(R.drawable.ml_car_connectivity_notification_icn);
    }

    /**
     * Only RUNNING and LISTENING make the notification ongoing and put the service in the
     * foreground; the ticker shows the address or the name respectively. Every other known status
     * leaves the service in the background. An unknown status returns early and does not touch the
     * foreground state.
     */
    private void updateNotification() {
        boolean oldOngoing = ongoing;
        String title = null;
        String description = null;

        ongoing = false;
        notificationBuilder.setOngoing(false);

        switch (state.getStatus()) {
        case CONNECTING:
            ongoing = false;
            break;
        case DISCONNECTED:
            ongoing = false;
            break;
        case RUNNING:
            title = getResources().getString(R.string.notifier_connected_title);
            description = getResources().getString(R.string.notifier_status_description_txt);
            notificationBuilder.setTicker(getResources().getString(
                        R.string.notifier_connected_ticker, state.getAddress()));
            ongoing = true;
            notificationBuilder.setOngoing(true);
            break;
        case LISTENING:
            title = getResources().getString(R.string.notifier_connected_title);
            description = getResources().getString(R.string.notifier_status_description_txt);
            notificationBuilder.setTicker(getResources().getString(
                        R.string.notifier_connected_ticker, state.getName()));
            ongoing = true;
            notificationBuilder.setOngoing(true);
            break;
        case ERROR:
            ongoing = false;
            break;
        default:
            return;
        }

        // Construct pending intents
        Intent disconnectIntent = new Intent();
        disconnectIntent.setAction(STOP_SERVICE_ACTION);
        // The stop request goes out as a broadcast to another package, not to this service.
        disconnectIntent.setPackage("com.velnenor.drabefen.system");
        PendingIntent disconnectPendingIntent = PendingIntent.getBroadcast(this, 0,
                disconnectIntent, 0);

        // Update notification
        if (ongoing) {
            notificationBuilder.setContentTitle(title).setContentText(description)
            .setContentIntent(disconnectPendingIntent);
        }

        notificationBuilder
        .setDefaults(0)
        .setLights(0, 0, 0)
                .setVibrate(null);

        Notification notification = notificationBuilder.build();
        // Clears the insistent flag, so a shown notification alerts at most once.
        notification.flags &= ~Notification.FLAG_INSISTENT;
        // Always leaves the foreground first, so only the notification built here can remain.
        stopForeground(true);
        if (ongoing) {
            startForeground(2, notification);
        }
    }

    /**
     * Computes wasRunning from the old status. When currentConnectionValid is true, it replaces
     * the status with ERROR and the code, then copies the running flag across. It then notifies
     * clients, ends blocking, and may restart listening or replay a deferred command.
     */
    public void reportError(int err, boolean currentConnectionValid) {
        boolean wasRunning = (state.getStatus() != ServerStatus.DISCONNECTED
                && state.getStatus() != ServerStatus.ERROR && state.isRunning());
        if (currentConnectionValid) {
            state = new ServerState2(ServerStatus.ERROR, err);
        }
        state.setRunning(wasRunning);

        String message;
        try {
            // Looks up a string resource by name through reflection; for example, code 12 reads
            // the field error_vnc_12. A code without such a field uses the generic message,
            // formatted with the code.
            message = getResources().getString(R.string.class.getDeclaredField("error_vnc_" + err).getInt(null));
        } catch (NoSuchFieldException mre) {
            Resources res = getResources();
            message = res.getString(R.string.mil_strings_server_err_txt, err);
        } catch (Exception staticFieldException) {
            // Any other reflection failure uses the exception's message as the text.
            message = staticFieldException.getMessage();
        }

        if (DrabeFenServerDebug.DBG_INSECURE) {
            logger.info("Error: " + err + " message '" + message + "'");
        } else if (DrabeFenServerDebug.DBG) {
            logger.info("Error: " + err);
        }

        // Codes 3 and 64 are logged and reported to clients but shown without a toast.
        if (err != 3 && err != 64) {
            showToast(message);
        }

        if (currentConnectionValid) {
            // Posts a ServiceStartTask only when the error replaced the status.
            scheduleStart();
        }

        blockingManager.endSession();

        postClientCallback(new ErrorNotifier(this,  err));

        boolean autoreconnectingAllowed;
        synchronized (this) {
            autoreconnectingAllowed = started;
        }

        // Restart listening if the bearer still listens or for errors 41 and 42.
        if (autoreconnectingAllowed
                && (TcpInBearer.isListening()
                || err == 41
                || err == 42)) {
            startListening();
        }

        applyDeferredMessage();
    }

    /**
     * Sends the handled blocking back to the session; if sending fails, the session is stopped.
     */
    @Override
    public void onBlockingHandled(FramebufferBlockingNotification blocking) {
        try {
            session.onPointer(blocking);
        } catch (ProtocolException2 vncEx) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                logger.log(Level.SEVERE, "Unable to reply to framebuffer blocking notification: ", vncEx);
            } else {
                logger.log(Level.SEVERE, "Unable to reply to framebuffer blocking notification: " + vncEx.code);
            }

            session.stop();
        }
    }

    public void reportFatalError(int err) {
        reportError(err, true);
    }

    /**
     * Does nothing if a session already exists, so repeated binds reuse it. Setup runs only while
     * the status is not ERROR; a native library load failure sets ERROR through reportFatalError
     * and skips it.
     */
    private void createServer() {
        if (session != null) {
            if (DrabeFenServerDebug.DBG) {
                logger.info("VncServer was already created");
            }
            return;
        }
        String deviceId = ((DrabeFenServerApp) getApplication()).getDeviceIdentifier();

        eventHandler = new VncServerEventHandler(this, null);
        try {
            session = ClientSession.create(this, eventHandler);
            session.getRectHolder().setListener(eventHandler);
        } catch (UnsatisfiedLinkError error) {
            if (DrabeFenServerDebug.DBG) {
                logger.info("Received UnsatisfiedLinkException when trying to create the server");
            }
            reportFatalError(107);
        }

        // Licenses are loaded before the bearer is registered and the name is set; configuration
        // errors are only logged.
        if (state.getStatus() != ServerStatus.ERROR) {
            registerLicenses();
            session.register("MLL", TcpInBearer.class);

            session.setName(deviceId);
            started = false;
            acmsWrapper = new AcmsWrapper(this);
            try {
                acmsWrapper.submit(session);
                configureServer();
            } catch (ProtocolException2 vncEx) {
                if (DrabeFenServerDebug.DBG_INSECURE) {
                    logger.log(Level.SEVERE, "Failed to configure server", vncEx);
                } else if (DrabeFenServerDebug.DBG) {
                    logger.log(Level.SEVERE, "Failed to configure server: " + vncEx.code);
                }
            }
        }

        try {
            stopCommand = new Base64StringEncoder();
            // Parsed once here and then reused by every stopListening call.
            stopCommand.parseCommand("vnccmd:v=1;t=MLL;stoplistening=1;p=1234");
        } catch (ProtocolException2 vncEx) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                logger.log(Level.SEVERE, "Failed to create stop cmd", vncEx);
            } else if (DrabeFenServerDebug.DBG) {
                logger.log(Level.SEVERE, "Failed to create stop cmd: " + vncEx.code);
            }
        }
    }

    /**
     * Each pair holds a name in first and file data in second. Data the session rejects is logged
     * and skipped, so one bad license does not stop the rest.
     */
    private void registerLicenses() {
        Vector licenses = LicenseLoader.loadServerLicenses(this);

        for (Iterator it = licenses.iterator(); it.hasNext();) {
            Pair entry = (Pair) it.next();
            try {
                session.readFileData((String) entry.second);
            } catch (ProtocolException2 vncEx) {
                if (DrabeFenServerDebug.DBG_INSECURE) {
                    logger.info((String) entry.first + " was invalid when processed.");
                } else {
                    if (DrabeFenServerDebug.DBG) {
                        logger.info("foo was invalid when processed.");
                    }
                }
            }
        }

        System.gc();
    }

    /**
     * Applied again before each start or listen as well as at creation. Clipboard flag 1 is off on
     * release 4.3 and on for every other release.
     */
    private void configureServer() throws ProtocolException2 {
        session.setQuality(0);

        session.setPriority(1);

        boolean sendClipboard = true;
        if (Build.VERSION.RELEASE.equals("4.3")) {
            logger.warning("Disabling clipboard support due to AOSP bug 58043");
            sendClipboard = false;
        }

        session.setFlag(1, sendClipboard);
        session.setFlag(2, false);
        session.setFlag(5, false);
        session.setFlag(8, true);
    }

    /**
     * Configures the server and issues the listen command.
     */
    private void startListening() {
        // On failure the connection is reset, which sets DISCONNECTED and replays any deferred
        // command.
        synchronized (this) {
            try {
                configureServer();
                session.setCallback(listenCommand);
            } catch (ProtocolException2 vncEx) {
                if (DrabeFenServerDebug.DBG_INSECURE) {
                    logger.log(Level.SEVERE, "startListening(): " + vncEx, vncEx);
                } else {
                    logger.log(Level.SEVERE, "startListening(): " + vncEx.code);
                }
                resetConnection();
            }
        }
    }

    /**
     * Issues the stop-listening command, which ends the listening or connected session.
     */
    private void stopListening() {
        synchronized (this) {
            try {
                // On failure the connection is reset in the same way as in startListening.
                session.setCallback(stopCommand);
            } catch (ProtocolException2 vncEx) {
                logger.log(Level.SEVERE, "stopListening(): " + vncEx.code);
                resetConnection();
            }
        }
    }

    /**
     * Only BIND_SERVICE_ACTION creates the session and returns a binder; any other action returns
     * null, so that bind gets no interface.
     */
    @Override
    public synchronized IBinder onBind(Intent intent) {
        VncServerBinder binder = null;

        String action = intent.getAction();
        if (action.equals(BIND_SERVICE_ACTION)) {
            createServer();
            binder = new VncServerBinder(this, null);
        } else {
            logger.severe("onBind: Unknown intent: " + action);
        }

        return binder;
    }

    /**
     * The field is cleared before the replay. If the session is still active, sendCommand with
     * ready true stores the command again rather than losing it.
     */
    private void applyDeferredMessage() {
        if (deferredMessage.length() != 0) {
            String msg = deferredMessage;

            deferredMessage = "";
            sendCommand(msg, true);
        }
    }

    private void resetConnection() {
        disconnect(true);
    }

    /**
     * The explicit ACTION_RUN intent marks the service as started; onStartCommand handles it as a
     * no-op.
     */
    private void startServiceAction() {
        Intent startIntent = new Intent(this, VncServerService.class);
        startIntent.setAction(ACTION_RUN);
        startIntent.setPackage(getPackageName());
        startService(startIntent);
    }

    private boolean isScreenLocked() {
        PowerManager pwManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        KeyguardManager kgManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // Counts as locked when the screen is off or the keyguard restricts input.
        return !pwManager.isScreenOn()
                || kgManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Remote control is available: the pending command is applied (the session starts listening)
     * and the screen is kept on for the session. If the device is still locked, the LCD-sleep
     * dialog waits until the user unlocks it (UserPresentReceiver).
     */
    public void onRemoteControlAvailable() {
        stopSession();
        setScreenSaverDisabled(true);
        if (isScreenLocked()) {
            lcdSleepDialogPending = true;
        }
    }

    private void scheduleStart() {
        // Runs on the main thread later, not inside the caller.
        mainHandler.post(new ServiceStartTask(this));
    }

    /**
     * Order matters here: the log is opened before the first log line, the handler thread is
     * started before its looper is read, and the wake lock exists before setScreenSaverDisabled
     * can be called.
     */
    @Override
    public synchronized void onCreate() {
        super.onCreate();

        protectedContent = new DrabeFenProtectedContent(this);

        File logFile = getFileStreamPath("VNCMobileServerLog.txt");
        LogFileManager.openLog(logFile.getAbsolutePath());
        logger.setLevel(Level.INFO);

        if (DrabeFenServerDebug.DBG) {
            logger.info("*** VNC SERVER SERVICE STARTS ***");
        }

        // Clears any foreground state until updateNotification decides otherwise.
        stopForeground(true);

        // Registers this instance with the activity class.
        VNCMobileServer.setService(this);

        if (DrabeFenServerDebug.DBG) {
            logger.info("device = " + Build.DEVICE);
            logger.info("version_release = " + Build.VERSION.RELEASE);
            logger.info("model = " + Build.MODEL);
            logger.info("product = " + Build.PRODUCT);
            logger.info("cpu_abi = " + Build.CPU_ABI);
            logger.info("api_level = " + Build.VERSION.SDK_INT);
        }

        PreferenceManager.setDefaultValues(this, R.xml.dev_preferences, true);
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        handlerThread = new HandlerThread("Service async handler");
        handlerThread.start();
        Looper loop = handlerThread.getLooper();

        if (loop == null) {
            logger.severe("Failed to start async handler thread");
            reportFatalError(107);
        }

        asyncHandler = new Handler(loop);

        headsetProxy = new BluetoothHeadsetProxy(this);

        buildNotification();

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on (dimmed) while held, turns it on when acquired, and keeps it lit for
        // a moment after release.
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "VncWakeLock");
        screenSaverDisabled = false;

        // Register broadcast receiver
        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_USER_PRESENT);

        registerReceiver(userPresentReceiver, filter);
    }

    /**
     * Listeners are removed and queued tasks cancelled without running before the session is
     * flushed and dropped. The wake lock is released, and the log closes last so that the exit
     * line is written.
     */
    @Override
    public synchronized void onDestroy() {
        unregisterReceiver(userPresentReceiver);
        blockingManager.removeListener(this);
        contextTracker.removeListener(this);

        if (session != null) {
            contextTracker.detach(session.getListenerRegistry());
        }

        contextTracker.setResolver((ApplicationManager) null);

        cancelTimeout(-1);
        handlerThread.quit();

        if (session != null) {
            session.flush();
            session = null;
        }

        if (headsetProxy != null) {
            headsetProxy.closeHeadset();
            headsetProxy = null;
        }

        setScreenSaverDisabled(false);

        super.onDestroy();

        if (DrabeFenServerDebug.DBG) {
            logger.info("*** VNC SERVER SERVICE EXITS ***");
        }
        LogFileManager.closeLog();
    }

    /**
     * A null intent stops the service for this start id. START_NOT_STICKY stops the system from
     * recreating the service after it has been killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startId = startId;
        if (intent == null) {
            if (DrabeFenServerDebug.DBG) {
                logger.info("onStartCommand: null intent");
            }
            stopSelf(this.startId);
        } else {
            String action = intent.getAction();
            if (DrabeFenServerDebug.DBG) {
                logger.info("Got action: " + action);
            }

            if (action.equals(RESET_ACTION)) {
                // Clears any deferred command and moves the reset work to the async thread.
                boolean forceInvalidation = intent.getBooleanExtra(FLAG_VALUE_EXTRA, true);
                deferredMessage = "";
                asyncHandler.post(new ServiceFlagTask(this, forceInvalidation));
            } else if (action.equals(STOP_ACTION)) {
                stopSelf();
            } else if (action.equals(ACTION_RUN)
                    || action.equals(RUN_ACTION)) {
                // Nothing to do.
            } else {
                logger.severe("onStartCommand: Unknown intent: " + action);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onFocusChanged() {
        launchHomeDefault();
    }

    @Override
    public void onAppStateChanged(final int id) {
        // Launches only for ids that the latest context list contains, or for any id before a list
        // has arrived.
        if (containsContextId(id)) {
            launchCarHome(id);
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {
        this.orientation = orientation;
        // The device status (orientation bits) is sent again once the rotation is done.
        rotationCheckPending = true;
        // Passes the new orientation straight to the session's limiter.
        session.getLimiter().setLimit(orientation);
    }

    @Override
    public void onBlockingAdded(FramebufferBlockingNotification blocking, Rect changed) {
        // Posted so that clients are notified on the main thread.
        postClientCallback(new FbBlockingNotifier(this, changed, blocking));
    }

    @Override
    public void onAppUnblocked(final int originalWindow) {
        if (DrabeFenServerDebug.DBG) {
            logger.info("framebufferUnblocked: "
                    + ApplicationManager.formatHex(originalWindow));
        }
        postClientCallback(new FbUnblockedNotifier(this, originalWindow));
    }

    @Override
    public void onContextChanged(List map) {
        // Stored before the push, so containsContextId sees the new list even if the session
        // rejects it; a rejection resets the connection.
        contextList = map;

        try {
            session.setItems(map);
            blockingManager.releaseInactiveStates();
        } catch (ProtocolException2 vncEx) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                logger.log(Level.SEVERE, "Unable to provide up-to-date context information.", vncEx);
            } else {
                logger.log(Level.SEVERE, "Unable to provide up-to-date context information. " + vncEx.code);
            }

            resetConnection();
        }
    }

    public void showToast(String text) {
        // Posting lets any thread request a toast; ToastTask shows it on the main thread.
        mainHandler.post(new ToastTask(this, text));
    }
}
