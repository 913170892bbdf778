/*
 * Exposes a bound Android service that gives each client package one manager object per area
 * (certification, connection, context, data services, device info, device status, display, event
 * mapping, notification), keyed by package name in one map per area. Each get*Manager call
 * validates the package against the caller, stores a new manager, links it to the client
 * listener's binder so it learns of the client's death, and marks the package as launched, which
 * asks the controller to pause it. When a package's last manager is removed, or the package
 * reports that it is stopping, it is terminated: the controller is asked to stop it and its entry
 * in every area is dropped. The package-level getters and on*BinderDied methods let the manager
 * objects reach the host and report their own removal.
 */
package unnamed;

import android.os.IBinder;
import android.os.RemoteException;

import com.drabefen.android.commonapi.ICertificationListener;
import com.drabefen.android.commonapi.ICertificationManager;
import com.drabefen.android.commonapi.ICommonAPIService;
import com.drabefen.android.commonapi.IConnectionListener;
import com.drabefen.android.commonapi.IConnectionManager;
import com.drabefen.android.commonapi.IContextListener;
import com.drabefen.android.commonapi.IContextManager;
import com.drabefen.android.commonapi.IDataServicesListener;
import com.drabefen.android.commonapi.IDataServicesManager;
import com.drabefen.android.commonapi.IDeviceInfoListener;
import com.drabefen.android.commonapi.IDeviceInfoManager;
import com.drabefen.android.commonapi.IDeviceStatusListener;
import com.drabefen.android.commonapi.IDeviceStatusManager;
import com.drabefen.android.commonapi.IDisplayListener;
import com.drabefen.android.commonapi.IDisplayManager;
import com.drabefen.android.commonapi.IEventMappingListener;
import com.drabefen.android.commonapi.IEventMappingManager;
import com.drabefen.android.commonapi.INotificationListener;
import com.drabefen.android.commonapi.INotificationManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Binder stub object; ServiceHost.bindFor hands this instance out for one intent action.
 */
class CommonApiService extends ICommonAPIService.Stub {

    private static final Logger LOG = Logger.getLogger(
        "com.lantarex.drabefen.android.commonapi"
    );

    private final ServiceHost host;
    /**
     * Packages currently counted as launched. It is synchronized because binder calls arrive on
     * several threads, and the add/remove results decide that pause or stop is requested once per
     * launch.
     */
    private final Set launchedApps = Collections.synchronizedSet(new TreeSet());
    /**
     * Each listener map goes from package name to that package's manager object for one area;
     * registerListener refuses a second registration while one is present.
     */
    private final ConcurrentHashMap certificationListeners = new ConcurrentHashMap();
    private final ConcurrentHashMap connectionListeners = new ConcurrentHashMap();
    private final ConcurrentHashMap contextListeners = new ConcurrentHashMap();
    private final ConcurrentHashMap dataServicesListeners = new ConcurrentHashMap();
    private final ConcurrentHashMap deviceInfoListeners = new ConcurrentHashMap();
    private final ConcurrentHashMap deviceStatusListeners = new ConcurrentHashMap();
    private final ConcurrentHashMap displayListeners = new ConcurrentHashMap();
    private final ConcurrentHashMap eventMappingListeners = new ConcurrentHashMap();
    private final ConcurrentHashMap notificationListeners = new ConcurrentHashMap();

    CommonApiService(ServiceHost host) {
        super();
        this.host = host;
    }

    /**
     * Shared registration path for every get*Manager call. The checks run in a fixed order: null
     * package, already bound, caller identity, then a listener binder. The map entry is added
     * before linkToDeath so that a failure can undo exactly that entry. The listener object must
     * implement IBinder.DeathRecipient or the cast throws ClassCastException. Returns the stored
     * object for the caller to cast to its manager interface.
     */
    private static Object registerListener(
        CommonApiService calleeService,
        ConcurrentHashMap map,
        String pkgName,
        Object listener,
        IBinder binder
    ) {
        // Rejected first because ConcurrentHashMap does not accept null keys and would throw
        // NullPointerException in the lookups below.
        if (pkgName == null) {
            throw new IllegalArgumentException(
                "Common API call received null package name"
            );
        }

        // One manager per package and area: a second request made before unregister or binder
        // death fails rather than replacing the first.
        if (isBound(map, pkgName)) {
            throw new IllegalStateException("Package "
                + pkgName + " is already bound");
        }

        // Ensures the package name passed in matches the calling process, so one app cannot
        // register under another app's name.
        if (!AcmsClient.isCallerPackage(calleeService.getHost().getServiceConfig(), pkgName)) {
            throw new IllegalArgumentException("Common API call did not originate from "
                + pkgName + " package which was received as argument");
        }

        // A null client listener arrives here as a null binder, so nothing is stored without a
        // binder to watch.
        if (binder == null) {
            throw new IllegalArgumentException("null listener received for binder");
        }

        // Stored before linkToDeath so that if the client dies right after linking, the death
        // callback finds this entry to remove.
        map.put(pkgName, listener);

        try {
            binder.linkToDeath((IBinder.DeathRecipient) listener, 0);
        } catch (RemoteException e) {
            // The two-argument remove deletes the entry only if it still holds this listener.
            map.remove(pkgName, listener);
            throw new IllegalStateException("Unable to monitor the death of the "
                + pkgName + " application");
        }

        // Marks the package launched only after the listener is stored and linked; only the first
        // registration of a package triggers the controller's pause request.
        calleeService.applicationLaunched(pkgName);
        return listener;
    }

    /**
     * Returns the map's live values view; iteration reflects concurrent registrations and removals
     * and does not throw ConcurrentModificationException.
     */
    private static Collection listenersOf(ConcurrentHashMap map) {
        return map.values();
    }

    /**
     * Drops a package's manager for one area and terminates the package if it then has no manager
     * in any area. Unknown or null packages are ignored, so repeated calls for the same package
     * have no further effect.
     */
    private static void removeListener(
        ConcurrentHashMap map,
        String pkgName,
        CommonApiService calleeService
    ) {
        if (pkgName == null || map.get(pkgName) == null) {
            return;
        }

        map.remove(pkgName);
        // A package stays launched while it has a manager in any other area.
        if (!calleeService.hasListeners(pkgName)) {
            calleeService.applicationTerminated(pkgName);
        }
    }

    private static boolean isBound(
        ConcurrentHashMap map,
        String pkgName
    ) {
        return map.containsKey(pkgName);
    }

    private static Object getListener(
        ConcurrentHashMap map,
        String pkgName
    ) {
        return pkgName == null ? null : map.get(pkgName);
    }

    /**
     * Tears down a package: asks the controller to stop it and removes its manager from every
     * area.
     */
    private void applicationTerminated(String pkgName) {
        // Removing from launchedApps first is what stops recursion. Each on*BinderDied call below
        // reaches removeListener, which may call back here, and that nested call returns at this
        // check. For example, take a package with only a display manager: removing it calls here,
        // launchedApps drops the package, the nine calls run, and each returns early because no
        // entry is left.
        if (pkgName == null || !launchedApps.remove(pkgName)) {
            return;
        }

        LOG.fine("The application " + pkgName + " is terminated");
        getHost().getController().requestStop(pkgName);

        // died is false, so these removals are not logged as binder deaths.
        onCertificationBinderDied(pkgName, false);
        onConnectionBinderDied(pkgName, false);
        onContextBinderDied(pkgName, false);
        onDataServicesBinderDied(pkgName, false);
        onDeviceInfoBinderDied(pkgName, false);
        onDeviceStatusBinderDied(pkgName, false);
        onDisplayBinderDied(pkgName, false);
        onEventMappingBinderDied(pkgName, false);
        onNotificationBinderDied(pkgName, false);
    }

    /**
     * True when the package still has a manager in any of the nine areas; a null name has none.
     */
    private boolean hasListeners(String pkgName) {
        if (pkgName == null) {
            return false;
        }

        return (
            certificationListeners.get(pkgName) != null ||
            connectionListeners.get(pkgName) != null ||
            contextListeners.get(pkgName) != null ||
            dataServicesListeners.get(pkgName) != null ||
            deviceInfoListeners.get(pkgName) != null ||
            deviceStatusListeners.get(pkgName) != null ||
            displayListeners.get(pkgName) != null ||
            eventMappingListeners.get(pkgName) != null ||
            notificationListeners.get(pkgName) != null
        );
    }

    /**
     * Records a package as launched after the same caller check used at registration. Only the
     * call that actually adds it to launchedApps logs and asks the controller to pause it, so
     * repeated registrations of one package pause it once.
     */
    private void applicationLaunched(String pkgName) {
        if (pkgName == null) {
            throw new IllegalArgumentException(
                "Common API call received null package name"
            );
        }

        if (!AcmsClient.isCallerPackage(host.getServiceConfig(), pkgName)) {
            throw new IllegalArgumentException("Common API call did not originate from "
                + pkgName + " package which was received as argument");
        }

        if (launchedApps.add(pkgName)) {
            LOG.fine("The application " + pkgName + " is launched");
            getHost().getController().requestPause(pkgName);
        }
    }

    /**
     * Returns the package's certification manager, or null when it has none or the name is null.
     */
    CertificationManagerStub certificationManagerFor(String pkgName) {
        return (CertificationManagerStub) getListener(
            certificationListeners,
            pkgName
        );
    }

    ServiceHost getHost() {
        return host;
    }

    /**
     * died true only adds a warning; the removal is the same either way, and applicationTerminated
     * passes false.
     */
    void onCertificationBinderDied(String pkgName, boolean died) {
        if (died) {
            LOG.warning("The certification manager listener for "
                    + pkgName + " binder died");
        }
        removeListener(certificationListeners, pkgName, this);
    }

    /**
     * The session id is not used; starting is handled like a first registration, without storing
     * any listener.
     */
    @Override
    public void applicationStarted(String pkgName, int sessionId) {
        applicationLaunched(pkgName);
    }

    /**
     * Lets a package end its launch explicitly; after the caller check it is terminated even if
     * managers are still registered, which removes them all.
     */
    @Override
    public void applicationStopping(String pkgName) {
        if (pkgName == null) {
            throw new IllegalArgumentException(
                "Common API call received null package name"
            );
        }

        if (!AcmsClient.isCallerPackage(host.getServiceConfig(), pkgName)) {
            throw new IllegalArgumentException("Common API call did not originate from "
                + pkgName + " package which was received as argument");
        }

        applicationTerminated(pkgName);
    }

    ContextManagerStub contextManagerFor(String pkgName) {
        return (ContextManagerStub) getListener(contextListeners, pkgName);
    }

    /**
     * Each get*Managers method gives a live view of every package's manager for one area.
     */
    Collection getConnectionManagers() {
        return listenersOf(connectionListeners);
    }

    void onConnectionBinderDied(String pkgName, boolean died) {
        if (died) {
            LOG.warning("The connection manager listener for "
                    + pkgName + " binder died");
        }
        removeListener(connectionListeners, pkgName, this);
    }

    Collection getContextManagers() {
        return listenersOf(contextListeners);
    }

    void onContextBinderDied(String pkgName, boolean died) {
        if (died) {
            LOG.warning("The context manager listener for "
                    + pkgName + " binder died");
        }
        removeListener(contextListeners, pkgName, this);
    }

    Collection getDataServicesManagers() {
        return listenersOf(dataServicesListeners);
    }

    void onDataServicesBinderDied(String pkgName, boolean died) {
        if (died) {
            LOG.warning("The data services manager listener for "
                    + pkgName + " binder died");
        }
        removeListener(dataServicesListeners, pkgName, this);
    }

    Collection getDeviceInfoManagers() {
        return listenersOf(deviceInfoListeners);
    }

    void onDeviceInfoBinderDied(String pkgName, boolean died) {
        if (died) {
            LOG.warning("The device info manager listener for "
                    + pkgName + " binder died");
        }
        removeListener(deviceInfoListeners, pkgName, this);
    }

    Collection getDeviceStatusManagers() {
        return listenersOf(deviceStatusListeners);
    }

    void onDeviceStatusBinderDied(String pkgName, boolean died) {
        if (died) {
            LOG.warning("The device status manager listener for "
                    + pkgName + " binder died");
        }
        removeListener(deviceStatusListeners, pkgName, this);
    }

    Collection getDisplayManagers() {
        return listenersOf(displayListeners);
    }

    void onDisplayBinderDied(String pkgName, boolean died) {
        if (died) {
            LOG.warning("The display manager listener for "
                    + pkgName + " binder died");
        }
        removeListener(displayListeners, pkgName, this);
    }

    @Override
    public ICertificationManager getCertificationManager(
        String pkgName,
        ICertificationListener listener
    ) {
        // The manager is built before registerListener runs its checks, so a rejected request
        // still constructs one that is then discarded. A null listener reaches registerListener as
        // a null binder and is refused.
        return (ICertificationManager) registerListener(
            this,
            certificationListeners,
            pkgName,
            new CertificationManagerStub(this, pkgName, listener),
            listener != null ? listener.asBinder() : null
        );
    }

    @Override
    public int getCommonAPIServiceApiLevel() {
        return 1;
    }

    @Override
    public IConnectionManager getConnectionManager(
        String pkgName,
        IConnectionListener listener
    ) {
        return (IConnectionManager) registerListener(
            this,
            connectionListeners,
            pkgName,
            new ConnectionManagerStub(this, pkgName, listener),
            listener != null ? listener.asBinder() : null
        );
    }

    @Override
    public IContextManager getContextManager(
        String pkgName,
        IContextListener listener
    ) {
        return (IContextManager) registerListener(
            this,
            contextListeners,
            pkgName,
            new ContextManagerStub(this, pkgName, listener),
            listener != null ? listener.asBinder() : null
        );
    }

    @Override
    public IDataServicesManager getDataServicesManager(
        String pkgName,
        IDataServicesListener listener
    ) {
        // Data services managers are handed out only when the host settings have enabled set;
        // otherwise the call returns null without any checks or registration.
        return host.getSettings().enabled ?
            (IDataServicesManager) registerListener(
                this,
                dataServicesListeners,
                pkgName,
                new DataServicesSession(this, pkgName, listener),
                listener != null ? listener.asBinder() : null
            ) : null;
    }

    @Override
    public IDeviceInfoManager getDeviceInfoManager(
        String pkgName,
        IDeviceInfoListener listener
    ) {
        return (IDeviceInfoManager) registerListener(
            this,
            deviceInfoListeners,
            pkgName,
            new DeviceInfoSession(this, pkgName, listener),
            listener != null ? listener.asBinder() : null
        );
    }

    @Override
    public IDeviceStatusManager getDeviceStatusManager(
        String pkgName,
        IDeviceStatusListener listener
    ) {
        return (IDeviceStatusManager) registerListener(
            this,
            deviceStatusListeners,
            pkgName,
            new DeviceStatusSession(this, pkgName, listener),
            listener != null ? listener.asBinder() : null
        );
    }

    @Override
    public IDisplayManager getDisplayManager(
        String pkgName,
        IDisplayListener listener
    ) {
        return (IDisplayManager) registerListener(
            this,
            displayListeners,
            pkgName,
            new DisplaySession(this, pkgName, listener),
            listener != null ? listener.asBinder() : null
        );
    }

    @Override
    public IEventMappingManager getEventMappingManager(
        String pkgName,
        IEventMappingListener listener
    ) {
        return (IEventMappingManager) registerListener(
            this,
            eventMappingListeners,
            pkgName,
            new EventMappingSession(this, pkgName, listener),
            listener != null ? listener.asBinder() : null
        );
    }

    @Override
    public INotificationManager getNotificationManager(
        String pkgName,
        INotificationListener listener
    ) {
        // Notification managers depend on the persistent setting instead; when it is false the
        // client gets null and the package is not marked launched.
        return host.getSettings().persistent ?
            (INotificationManager) registerListener(
                this,
                notificationListeners,
                pkgName,
                new NotificationRegistration(this, pkgName, listener),
                listener != null ? listener.asBinder() : null
            ) : null;
    }

    Collection getEventMappingManagers() {
        return listenersOf(eventMappingListeners);
    }

    void onEventMappingBinderDied(String pkgName, boolean died) {
        if (died) {
            LOG.warning("The event mapping manager listener for "
                    + pkgName + " binder died");
        }
        removeListener(eventMappingListeners, pkgName, this);
    }

    Collection getNotificationManagers() {
        return listenersOf(notificationListeners);
    }

    void onNotificationBinderDied(String pkgName, boolean died) {
        if (died) {
            LOG.warning("The notification manager listener for "
                    + pkgName + " binder died");
        }
        removeListener(notificationListeners, pkgName, this);
    }
}
