package unnamed;

import android.content.Context;
import android.os.Binder;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents a client interface for ACMS that maintains a list of
 * applications that support ACMS. It is used to determine whether ACMS is
 * available and to determine the applications known to it.
 */
class AcmsClient implements Callback {

    private final static Logger log = Logger.getLogger("com.lantarex.drabefen.android.commonapi");
    
    /**
     * The owner
     */
    private final ServiceHost owner;

    /**
     * The ACMS "applications manager"
     */
    private final CertificateAuthority manager;

    /**
     * The applications collected by ACMS
     */
    private final List applications;


    /**
     * Constructor
     * @param owner the owner
     * @param roots the list passed to the applications manager
     * @param autoRenew the initial enabled state of the applications manager
     * @throws ApiException if the applications manager can't be created or started
     */
    AcmsClient(ServiceHost owner, List roots, boolean autoRenew) throws ApiException {
        this.owner = owner;

        // The application manager is only created when the listener reports a peer name; otherwise
        // this client stays inactive, with a null manager and list.
        SessionHandler handler = getContext().getListener();
        String rootDn = handler.getPeerName();
        if (rootDn != null) {
            {
                try {
                    if (handler instanceof NamedSessionHandler) {
                          manager = new CertificateAuthority(
                            getContext().getServiceConfig(),
                            handler.getStatus(), this, handler.getSessionId(), rootDn, roots,
                            ((NamedSessionHandler) handler).getServiceName()
                        );
                    }
                    else {
	                      manager = new CertificateAuthority(
	                    	getContext().getServiceConfig(),
	                        handler.getStatus(), this, handler.getSessionId(), rootDn, roots
                    	);
                      }
                } catch (AcmsException e) {
                    log.log(Level.SEVERE, "Unable to create the ACMS Application Manager: ", e);
                    throw new ApiException(5);
                }
                // The manager is registered with the handler before it starts. If the start fails,
                // shutdown removes it again.
                handler.addListener(manager);

                manager.setEnabled(autoRenew);

                List list;
                try {
                    manager.initialize();
                    list = manager.listCertificates();
                } catch (AcmsException e) {
                    log.log(Level.SEVERE, "Unable to start the ACMS Application Manager: ", e);
                    shutdown();
                    applications = null;
                    throw new ApiException(5);
                }
                applications = list;
            }
        } else {
            log.info("No root certificate found, ACMS client not started");
            manager = null;
            applications = null;
        }
    }
    
    /**
     * Check if the specified package name is actually the calling application's
     * package. 
     * @param context the package context to check against
     * @param packageName Android package name to check 
     * @return true if the package name is the one the caller belongs to
     */
    static boolean isCallerPackage(Context context, String packageName) {
        // The identity comes from the Binder caller, so this only means something while an
        // incoming IPC call is being handled.
        final int uid = Binder.getCallingUid();
        final String[] packages = context.getPackageManager().getPackagesForUid(uid);
        if (packages != null) {
            for (String p : packages) {
                if (p.equals(packageName)) {
                    return true;
                }
            }
            log.severe("Unable to find in the packages with UID " + uid + " a package named " + packageName);
        } else {
            log.severe("Unable to find any packages with UID " + uid + ". Was looking for " + packageName);
        }
        return false;
    }

    /**
     * Return the Common API service
     * @return the Common API service
     */
    private CommonApiService getCertificationManager() {
        return owner.getCommonApiService();
    }


    /**
     * Update an application entry
     * @param entry the new entry for the application
     */
    private void updateEntry(AppProfile entry) {
        if (applications != null && entry != null && entry.getPackageInfo() != null) {
            String packageName = entry.getPackageInfo().packageName;
            if (packageName != null) {
                AppProfile oldEntry;
                CertificationManagerStub manager; 
                boolean replace;
                // The list change and the stub lookup happen under the lock. The listener
                // notification and the controller callback run outside it, so callbacks cannot
                // deadlock with this lock.
                synchronized (this) {
                    oldEntry = findEntry(packageName);
                    // An existing entry for the same package is replaced, which keeps at most one
                    // entry per package. The controller is then told whether this was an update or
                    // an add.
                    replace = (oldEntry != null);
                    if (replace) {
                        applications.remove(oldEntry);
                    }
                    manager = getCertificationManager().certificationManagerFor(packageName);
                    applications.add(entry);
                }
                if (manager != null) {
                    manager.notifyIfChanged(oldEntry, entry);
                }
                if (replace) {
                    getContext().getController().sendTouchEvent(entry);
                } else {
                    getContext().getController().sendKeyEvent(entry);
                }
            }
        }
    }

    /**
     * Get the context
     * @return the context
     */
    ServiceHost getContext() {
        return owner;
    }

    /**
     * Get the application entry for the given package name.
     * @param packageName the package name for the application
     * @return the application entry
     */
    AppProfile getApplication(String packageName) {
        /* Validate packageName */
        if (manager != null && isCallerPackage(getContext().getServiceConfig(), packageName)) {
            try {
                return manager.getKeyPair(packageName);
            } catch (AcmsException e) {
                log.log(Level.WARNING, "Unable to find application with package name" + packageName + ": ", e);
            }        
        }
        return null;
    }

    /*
     * Implements Callback interface
     */
    @Override
    public void onTimeout(long timeout) {
        owner.getListener().setTimeout(timeout);
    }
    
    @Override
    public void onAdded(AppProfile entry) {
        updateEntry(entry);
    }

    /**
     * Enable or disable auto-renewal of certificates.
     * @param renew true to enable auto-renewal, false to disable 
     * @throws AcmsException if the applications manager fails
     */
    void setEnabled(boolean renew) throws AcmsException {
        if (manager != null) {
            manager.setAutoRenew(renew);
        }
    }
    /**
     * Find an entry for the given package name
     *
     * @param packageName the package name to find the application entry for
     * @return the entry
     */
    synchronized AppProfile findEntry(String packageName) {
        // Matching is by package name, and null entries or entries without package info are
        // skipped. The method is synchronized because the callbacks change the list.
        if (applications == null || packageName == null) {
            return null;
        }
        Iterator iterator = applications.iterator();
        while (iterator.hasNext()) {
            AppProfile entry = (AppProfile) iterator.next();
            if (entry != null && entry.getPackageInfo() != null && packageName.equals(entry.getPackageInfo().packageName)) {
                return entry; /* Found */
            }
        }
        return null; /* Not found */
    }
    
    /**
     * Shutdown	
     */
    void shutdown() {
        if (manager != null) {
            // The manager is unregistered from the handler before it is shut down.
            getContext().getListener().removeListener(manager);
            manager.shutdown();
        }       
    }
    
    /*
     * Implements Callback interface
     */
    @Override
    public void onRemoved(AppProfile entry) {
        if (applications != null && entry != null && entry.getPackageInfo() != null) {
            String packageName = entry.getPackageInfo().packageName;
            if (packageName != null) {
                AppProfile oldEntry;
                CertificationManagerStub manager;
                synchronized (this) {
                    oldEntry = findEntry(packageName);
                    // Removing an unknown package does nothing, and no listener or controller is
                    // told.
                    if (oldEntry == null) {
                        return;
                    }
                    manager = getCertificationManager().certificationManagerFor(packageName);
                    applications.remove(oldEntry);
                }
                if (manager != null) {
                    manager.notifyIfChanged(oldEntry, null);
                }
                getContext().getController().sendPointerEvent(entry);
            }
        }
    }

    synchronized List getApplications() {
        if (applications == null) {
            return null;
        }
        // A snapshot copy is returned, so callers can iterate it without holding the lock.
        List apps = new LinkedList();
        Iterator iterator = applications.iterator();
        while (iterator.hasNext()) {
            AppProfile entry = (AppProfile) iterator.next();
            apps.add(entry);
        }
        return apps;
    }
    
    @Override
    public void onUpdated(AppProfile entry) {
        updateEntry(entry);
    }
}
