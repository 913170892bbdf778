/*
 * Serves one client package's certification queries over a binder by looking up that package's
 * AppProfile through the host session's AcmsClient and reading its profile document. AcmsClient
 * calls notifyIfChanged when it adds, replaces or removes an entry, and the stub then pings the
 * registered listener. Binder death, a failed listener call and an explicit unregister all end in
 * the owner's onCertificationBinderDied for this package, with the flag set to true except on
 * unregister.
 */
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.drabefen.android.commonapi.ICertificationListener;
import com.drabefen.android.commonapi.ICertificationManager;

import java.util.Iterator;

/**
 * Certification manager binder for one client package.
 */
class CertificationManagerStub extends ICertificationManager.Stub implements IBinder.DeathRecipient {

    /**
     * The owner
     */
    private final CommonApiService owner;

    /**
     * The package name
     */
    private final String packageName;

    /**
     * Listener
     */
    private final ICertificationListener listener;

    /**
     * Constructor
     * @param owner the owner
     * @param packageName the package name
     * @param listener the certification listener
     */
    CertificationManagerStub(CommonApiService owner, String packageName, ICertificationListener listener) {
        this.owner = owner;
        this.packageName = packageName;
        this.listener = listener;
    }

    /**
     * Check whether the application is advertised as certified
     * @param entry the application entry
     * @return true if it is certified
     */
    private boolean isCertified(AppProfile entry) {
        // Picks the first available source: a controller client callback, then the session
        // handler's handleMessage, and only if neither exists the entry's own isInstalled flag.
        ClientCallback callback = owner.getHost().getController().getClient();
        if (callback != null) {
            return callback.registerListener(entry);
        } else {
            SessionHandler listener = owner.getHost().getListener();
            boolean isCertified;
            if (listener != null) {
                isCertified = listener.handleMessage(entry);
            } else {
                isCertified = entry.isInstalled();
            }
            return isCertified;
        }
    }

    /**
     * Get the ACMS client
     * @return the ACMS client
     */
    private AcmsClient getAcmsClient() {
        return owner.getHost().getSession();
    }

    /**
     * Return the owner
     * @return the owner
     */
    CommonApiService getOwner() {
        return owner;
    }

    /**
     * Notify the listener if the certification status has changed
     * @param oldEntry the old entry
     * @param newEntry the new entry
     */
    void notifyIfChanged(AppProfile oldEntry, AppProfile newEntry) {
        // A null entry counts as neither valid nor certified, so removal (newEntry null) of an
        // installed entry turns oldValid true into newValid false and fires the listener.
        boolean oldValid = oldEntry != null && oldEntry.isInstalled();
        boolean oldCertified = oldEntry != null && isCertified(oldEntry);
        boolean newValid = newEntry != null && newEntry.isInstalled();
        boolean newCertified = newEntry != null && isCertified(newEntry);
        if (oldValid != newValid || oldCertified != newCertified) {
            ICertificationListener listener = this.listener;
            if (listener != null) {
                try {
                    listener.onCertificationStatusChanged();
                } catch (RemoteException e) {
                    // A failed remote call is handled exactly like the binder dying, so the owner
                    // drops this package with the death flag set.
                    binderDied();
                }
            }
        }
    }

    /*
     * Implements DeathRecipient interface
     */
    @Override
    public void binderDied() {
        getOwner().onCertificationBinderDied(packageName, true);
    }

    /*
     * Implements ICertificationManager.Stub interface
     * 
     * Invalid arguments or missing data give a null result.
     */
    @Override
    public Bundle getApplicationCertificationInformation(String entity) {
        if (entity == null) {
            return null;
        }
        // The lookup uses this stub's own package name, not the entity; getApplication returns
        // null unless the binder caller's UID owns that package or when no ACMS manager exists.
        AppProfile entry = getAcmsClient().getApplication(packageName);
        if (entry == null) {
            return null;
        }
        Document appInfo = entry.getProfile();
        if (appInfo == null || appInfo.section == null || appInfo.section.items == null) {
            return null;
        }
        Iterator iterator = appInfo.section.items.iterator();
        Item item = null;
        while (iterator.hasNext()) {
            Item tmp = (Item)iterator.next();
            // Only the first item whose key matches is used, so later duplicates of the same
            // entity are ignored.
            if (tmp != null && entity.equals(tmp.key)) {
                item = tmp;
                break;
            }
        }       
        if (item == null) {
            return null;
        }
        // CERTIFIED here reflects only isInstalled, whereas getApplicationCertificationStatus
        // reports isCertified separately.
        boolean certified = entry.isInstalled();
        String restricted = item.label;
        String nonRestricted = item.value;
        Bundle bundle = new Bundle(4);
        bundle.putString("ENTITY", entity);
        bundle.putBoolean("CERTIFIED", certified);
        bundle.putString("RESTRICTED", restricted);
        bundle.putString("NONRESTRICTED", nonRestricted);
        return bundle;
    }

    @Override
    public Bundle getApplicationCertificationStatus() {
        AppProfile entry = getAcmsClient().getApplication(packageName);
        if (entry == null) {
            return null;
        }
        boolean hasValidCertificate = entry.isInstalled();
        boolean advertisedAsCertifiedApp = isCertified(entry);
        Bundle bundle = new Bundle(2);
        bundle.putBoolean("HAS_VALID_CERTIFICATE", hasValidCertificate);
        bundle.putBoolean("ADVERTISED_AS_CERTIFIEDAPP", advertisedAsCertifiedApp);
        return bundle;
    }

    @Override
    public String getApplicationCertifyingEntities() {
        AppProfile entry = getAcmsClient().getApplication(packageName);
        if (entry == null) {
            return null;
        }
        Document appInfo = entry.getProfile();
        if (appInfo == null || appInfo.section == null || appInfo.section.items == null) {
            return null;
        }
        ItemGroup section = appInfo.section;
        // Keys are joined with commas in list order, skipping null items and null keys; for keys
        // A, null, B the result is "A,B", and an empty item list gives an empty string rather than
        // null.
        StringBuilder entities = new StringBuilder();
        Iterator iterator = section.items.iterator();
        while (iterator.hasNext()) {
            Item item = (Item)iterator.next();
            if (item != null && item.key != null) {
                if (entities.length() != 0) {
                    entities.append(',');
                }
                entities.append(item.key);
            }
        }
        return entities.toString();
    }

    @Override
    public void unregister() {
        // Same owner callback as binderDied but with false, marking a deliberate unregister
        // instead of a death.
        getOwner().onCertificationBinderDied(packageName, false);
    }

}
