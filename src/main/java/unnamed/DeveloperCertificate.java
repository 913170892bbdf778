/*
 * Tracks one developer certificate chain by name and reacts to the ACMS client's results. Under
 * the object's lock, check either requests the chain when none is held or it is revoked, starts a
 * revocation check when one is due, or otherwise validates the held chain with setBlackList.
 * handleResult applies the outcome: an error drops the chain, and a permanent code also revokes
 * it; a success stores a new chain, saves it and queues a revocation check. handleResult always
 * calls notifyApps after releasing the lock, and check does so after a validation. notifyApps
 * updates each registered holder with the same name and reports it to the manager's listener.
 */
package unnamed;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This class extends the basic CertificateRecord to create a certificate model
 * for an ACMS Developer Certificate.
 */
class DeveloperCertificate extends CertificateRecord {
    private static final Logger log = Logger.getLogger("com.lantarex.drabefen.acms");

    public DeveloperCertificate(String name, AcmsManager manager) {
        super(name, manager);
    }

    /**
     * A status of 0 is success and anything else is an error code; the chain is only read on
     * success.
     */
    public void handleResult(int status, List certChain) {
        synchronized (this) {
            this.status = status;

            if (status != 0) {
                log.severe("ACMS SDK check failed for " + name + " with error " +
                        AcmsException.getErrorMessage(status));
                // An error that is not permanent drops the certificate but leaves it retrievable,
                // unless it is already revoked. A permanent error also revokes it, which stops
                // automatic retrieval.
                if (!AcmsException.isPermanent(status) && !isRevokedFlag()) {
                    // Codes 1, 2, 3, 4 and 20 also cap the manager's next query delay, while other
                    // temporary codes, such as the OCSP ones, only drop the chain.
                    if (AcmsException.isGeneralFailure(status) ||
                        AcmsException.isConnectionError(status)) {
                        manager.capNextQueryDelay();
                    }
                    log.severe("Invalidating " + name);
                    removeCertificate();
                } else {
                    log.severe("Disabling retrieval of " + name);
                    revoke();
                    removeCertificate();
                }
            } else {
                log.severe("Developer certificate retrieval succeeded for " + name);
                if (certChain != null && certChain.size() > 0) {
                    // Only the first certificate is compared, so a chain whose leaf is unchanged
                    // is left as it is and no new revocation check starts.
                    if (this.certificateChain == null ||
                            !((X509Certificate) this.certificateChain.get(0)).equals(certChain.get(0))) {
                        // A new chain has arrived, so reset the last query date
                        lastQueryDate = 0;

                        this.certificateChain = certChain;
                        // The chain is stored before the revocation check, so it stays saved even
                        // if checkCertificates throws.
                        manager.getCertificateStorage().putEntries(this.name, this.certificateChain);
                        try {
                            log.info("developer certificate revocation status check for " + this.name);
                            int revocationStatus = manager.getCallback().addPendingQuery(this);
                            manager.getAcmsClient().checkCertificates(this.certificateChain, revocationStatus);
                        } catch (AcmsException e) {
                            // Code 100 is ignored silently; any other failure is logged and caps
                            // the next query delay.
                            if (e.errorCode != 100) {
                                log.severe("ACMS SDK check failed for " + this.name + " error " + e.toString());
                                manager.capNextQueryDelay();
                            }
                        }
                    }
                } else {
                    // The status was successful and yet no cert chain was notified
                    log.severe("ACMS SDK returned an empty chain for " + name);
                    manager.capNextQueryDelay();
                    removeCertificate();
                }
                // Metadata is saved on every success, including after an empty chain led to
                // removal.
                saveMetadata();
            }
        }
        // Notify the apps outside the lock
        notifyApps();
    }

    /**
     * auto marks a scheduled check; a manual check ignores both the network setting and the ban.
     */
    public void check(boolean auto) {
        boolean shouldNotify = false;

        synchronized (this) {
            String s = auto ? " (auto)" : " (manual)";
            log.info(new StringBuilder().append("Developer certificate check ").append(name).append(s).toString());

            try {
                boolean shouldNotifyAcms = auto ? manager.isNetworkAllowed() : true;

                if (this.certificateChain == null || isRevoked()) {
                    // Example: with auto true, network allowed and isBanned true, control reaches
                    // the else-if and only logs; with auto false the same state goes on to the due
                    // test.
                    if (shouldNotifyAcms && (!auto || !isBanned())) {
                        if (isCheckDue(auto)) {
                            log.info("Developer certificate retrieval for " + this.name);
                            // Retrieval is requested by calling renameApplication with the device
                            // ID and this certificate's name; markModified runs only if the call
                            // did not throw.
                            manager.getAcmsClient().renameApplication(manager.getDeviceId(), this.name);
                            markModified();
                        }
                    } else if (isBanned()) {
                        log.info("Developer certificate was revoked/banned permanently, retry manually");
                    } else {
                        log.info("DrabeFen Server has yet to be connected to a client, retry manually");
                    }
                } else {
                    if (isCheckDue(auto)) {
                        log.info("Developer certificate revocation check for " + this.name);
                        // The pending query is registered first so that its value can be passed to
                        // checkCertificates.
                        int revocationStatus = manager.getCallback().addPendingQuery(this);
                        manager.getAcmsClient().checkCertificates(this.certificateChain, revocationStatus);
                        markModified();
                    } else {
                        log.info("Developer certificate validation check for " + this.name);
                        try {
                            // Between due checks, the held chain is validated with setBlackList
                            // against the device ID.
                            manager.getAcmsClient().setBlackList(manager.getDeviceId(), this.certificateChain);
                        } catch (AcmsException e) {
                            // Code 21 (expired) keeps the chain, 100 is ignored, and any other
                            // code removes it.
                            if (e.errorCode == 21) {
                                log.severe("Validation failed for " + this.name + " error " + e.toString() + " - not invalidating");
                            } else if (e.errorCode != 100) {
                                log.severe("Validation failed for " + this.name + " error " + e.toString() + " - invalidating");
                                removeCertificate();
                            }
                        }
                        // Notify the apps once the validation has been attempted
                        shouldNotify = true;
                    }
                }
            } catch (AcmsException e) {
                // Failures from the retrieval or revocation calls land here; notifyApps is not
                // called for them.
                if (e.errorCode != 100) {
                    log.severe("ACMS SDK check failed for " + this.name + " error " + e.toString());
                    manager.capNextQueryDelay();
                }
            }
        }
        if (shouldNotify) {
            notifyApps();
        }
    }

    @Override
    public long getDriveGrace() {
        // Developer certificates get no grace period of either kind.
        return 0;
    }

    @Override
    public long getBaseGrace() {
        return 0;
    }

    @Override
    public long getNextCheckTime() {
        // Without a query period, the next check is 50 minutes (3,000,000 ms) after the last
        // query; otherwise the base class decides.
        long res = lastQueryDate + 50 * 60 * 1000;

        if (getQueryPeriod() != 0) {
            res = super.getNextCheckTime();
        }
        return res;
    }

    @Override
    public synchronized void refresh() {
        // Only a chain that is already held is refreshed, using the same renameApplication request
        // that check uses for retrieval.
        if (this.certificateChain != null) {
            try {
                manager.getAcmsClient().renameApplication(manager.getDeviceId(), this.name);
            } catch (AcmsException e) {
                if (e.errorCode != 100) {
                    log.severe("ACMS SDK update failed for " + this.name + " error " + e.toString());
                }
            }
        } else {
            log.severe("ACMS SDK asked to update a certificate that hasn't been retrieved yet");
        }
    }

    @Override
    public boolean requiresRevocationCheck() {
        return false;
    }

    @Override
    public void notifyApps() {
        // The list is created only when a listener exists and at least one holder matches.
        List notifyHolders = null;
        Map registeredApps;
        Iterator iterator;
        Callback managerListener = this.manager.getManagerListener();
        registeredApps = this.manager.getRegisteredApps();

        synchronized (this) {
            iterator = registeredApps.values().iterator();
            while (iterator.hasNext()) {
                AcmsCertificateHolder certificateHolder = (AcmsCertificateHolder) iterator.next();
                String appName = certificateHolder.getLabel();
                // Holders are matched by a label equal to this certificate's name, so several
                // holders can match.
                if (appName != null && appName.equals(this.name)) {
                    if (this.certificateChain != null && this.certificateChain.size() > 0) {
                        try {
                            // If the ID lookup fails, the holder keeps its previous identifier but
                            // still receives the server state.
                            certificateHolder.setIdentifier(manager.getAcmsClient().getCertificateId((X509Certificate) this.certificateChain.get(0)));
                        } catch (AcmsException e) {
                            log.severe("Could not retrieve the blackList from the developer certificate");
                        }
                    }

                    certificateHolder.applyServerState(this);
                    if (managerListener != null) {
                        if (notifyHolders == null) {
                            notifyHolders = new ArrayList();
                        }
                        notifyHolders.add(certificateHolder);
                    }
                }
            }
        }

        // Notify the listener about each updated holder outside the lock
        if (managerListener != null && notifyHolders != null) {
            iterator = notifyHolders.iterator();

            while (iterator.hasNext()) {
                AcmsCertificateHolder holder = (AcmsCertificateHolder) iterator.next();
                // Each listener call gets a new AppInfo built from the holder.
                managerListener.onUpdated(new AppInfo(holder));
            }
        }
    }
}
