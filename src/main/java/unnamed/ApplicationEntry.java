/*
 * Per-application state machine owning one server session together with its current and pending
 * apps. The upgrade methods either open a framed session from INVALID or reuse the existing
 * session by sending the new app's metadata. The downgrade and unregister methods close that
 * session or fall back to a pending app. Every successful transition ends in updateCertificate,
 * which publishes the current app's certificate and allow list and releases the channel from the
 * previous call. A custom UI app displaced by an ML aware one is kept in pendingApp and restored
 * when the aware app leaves.
 */
package unnamed;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.util.List;

class ApplicationEntry {
    AppInfo2 app;

    AppAwarenessState state;

    /**
     * Custom UI app waiting behind an ML aware one; downgradeFromAware makes it current again.
     */
    AppInfo2 pendingApp;

    /**
     * Certificate channel created by the last updateCertificate; released by the next call.
     */
    Certificate2 certificate;

    /**
     * Icon channels given to openFramed; ApplicationManager clears and refills this same list when
     * icons are re-rendered.
     */
    List services;

    final ApplicationManager manager;

    ApplicationEntry(ApplicationManager actx, List service) {
        app = null;
        state = AppAwarenessState.INVALID;
        pendingApp = null;
        services = null;
        certificate = null;
        manager = actx;
        services = service;
    }

    /**
     * Creates a channel for the app's certificate, if it has one, and sends it with the allow list
     * to the session; with no certificate a null channel is sent. The old channel is released only
     * after that send succeeds, and if the send fails the method returns early and keeps the old
     * channel. With app null, as after unregister, only the old channel is released and
     * certificate becomes null.
     */
    private void updateCertificate() {
        Certificate2 ncert = null;
        if (app != null) {
            RemoteSession session = app.getSession();
            try {
                if (app.getCertificate() != null) {
                    ncert = manager.statusSink.createChannel("application/x-509-ca-cert", app.getCertificate());
                }
                session.sendEvent(ncert, app.getAllowList());
            } catch (ProtocolException e) {
                if (DrabeFenServerDebug.DBG) {
                    ApplicationManager.logger.severe("Encountered error while adding ACMS certificate: " + e.getMessage());
                }
                return;
            }
        }

        try {
            if (certificate != null) {
                manager.statusSink.sendChannel(certificate);
            }
        } catch (ProtocolException e) {
            if (DrabeFenServerDebug.DBG) {
                ApplicationManager.logger.warning("Failed to destroy ACMS certificate: " + e.getMessage());
            }
        }
        certificate = ncert;
    }

    AppInfo2 getApp() {
        return this.app;
    }

    /**
     * From INVALID this opens a new session; from CUSTOM_UI or ML_AWARE it reuses the current
     * session by sending nApp's metadata and attaching the session to nApp. A SERVICE entry is
     * never upgraded. On a protocol failure it returns false, and since the throwing call comes
     * before any field assignment, the entry is left unchanged.
     */
    boolean upgradeToAware(AppInfo2 nApp) {
        RemoteSession session;
        try {
            switch (state) {
                case INVALID:
                    session = manager.statusSink.openFramed(nApp.getMetadata(), services,
                            nApp.getStatus());
                    nApp.attachClient(session);
                    state = AppAwarenessState.ML_AWARE;
                    app = nApp;
                    updateCertificate();
                    return true;
                case SERVICE:
                    return false;
                case CUSTOM_UI:
                    session = app.getSession();
                    session.sendMessage(nApp.getMetadata());
                    nApp.attachClient(session);
                    // Keeps the displaced custom UI app so downgradeFromAware can restore it.
                    pendingApp = app;
                    state = AppAwarenessState.ML_AWARE;
                    app = nApp;
                    updateCertificate();
                    return true;
                case ML_AWARE:
                    session = app.getSession();
                    session.sendMessage(nApp.getMetadata());
                    nApp.attachClient(session);
                    app = nApp;
                    updateCertificate();
                    return true;
                default:
                    return true;
            }
        } catch (ProtocolException e) {
            if (DrabeFenServerDebug.DBG) {
                ApplicationManager.logger.severe("Failed to add DrabeFen awareness for app: "
                        + nApp.getComponentName());
            }
        }
        return false;
    }

    AppAwarenessState getState() {
        return state;
    }

    /**
     * Only an INVALID entry can become a service; any registered state returns false.
     */
    boolean upgradeToService(AppInfo2 nApp) {
        try {
            switch (state) {
                case CUSTOM_UI:
                case ML_AWARE:
                    return false;
                case SERVICE:
                    return false;
                case INVALID:
                    RemoteSession session = manager.statusSink.openFramed(nApp.getMetadata(), services, nApp.getStatus());
                    nApp.attachClient(session);
                    app = nApp;
                    state = AppAwarenessState.SERVICE;
                    updateCertificate();
                    return true;

                default:
                    return true;
            }
        } catch (ProtocolException e) {
            if (DrabeFenServerDebug.DBG) {
                ApplicationManager.logger.severe("Failed to add service app: "
                        + nApp.getComponentName());
            }
        }
        return false;
    }

    List getServices() {
        return services;
    }

    boolean upgradeToCustomUi(AppInfo2 nApp) {
        try {
            switch (state) {
                case SERVICE:
                    return false;
                case INVALID:
                    RemoteSession session = manager.statusSink.openFramed(nApp.getMetadata(), services, nApp.getStatus());
                    nApp.attachClient(session);
                    app = nApp;
                    state = AppAwarenessState.CUSTOM_UI;
                    updateCertificate();
                    return true;
                // The aware app stays current: the custom UI app shares its session but waits in
                // pendingApp, so false is returned.
                case ML_AWARE:
                    nApp.attachClient(app.getSession());
                    pendingApp = nApp;
                    return false;
                case CUSTOM_UI:
                    session = app.getSession();
                    session.sendMessage(nApp.getMetadata());
                    nApp.attachClient(session);
                    app = nApp;
                    updateCertificate();
                    return true;
                default:
                    return true;
            }

        } catch (ProtocolException e) {
            if (DrabeFenServerDebug.DBG) {
                ApplicationManager.logger.severe("Failed to add custom UI for app: "
                        + nApp.getComponentName());
            }
        }
        return false;
    }

    boolean isRegistered() {
        return state != AppAwarenessState.INVALID;
    }

    /**
     * Removes the ML aware app. With no pending app, the session is closed and the entry becomes
     * INVALID; otherwise the pending custom UI app's metadata is sent and that app becomes current
     * again. Other states and protocol failures return false.
     */
    boolean downgradeFromAware() {
        try {
            switch (state) {
                case INVALID:
                case SERVICE:
                case CUSTOM_UI:
                    return false;
                case ML_AWARE:
                    RemoteSession session = app.getSession();
                    if (pendingApp == null) {
                        session.close();
                        app = null;
                        state = AppAwarenessState.INVALID;
                    } else {
                        session.sendMessage(pendingApp.getMetadata());
                        app = pendingApp;
                        pendingApp = null;
                        state = AppAwarenessState.CUSTOM_UI;
                    }
                    updateCertificate();
                    return true;
                default:
                    return true;
            }
        } catch (ProtocolException e) {
            if (DrabeFenServerDebug.DBG) {
                ApplicationManager.logger.severe("Failed to unset DrabeFen awareness for app: "
                        + app.getComponentName());
            }
        }
        return false;
    }

    /**
     * Closes the session of a custom UI or service entry and returns the entry to INVALID. For an
     * ML_AWARE entry it only drops the pending custom UI app and returns false, so the aware app
     * keeps the session.
     */
    boolean unregister() {

        try {
            switch (state) {
                case INVALID:
                    return false;
                case CUSTOM_UI:
                case SERVICE:
                    RemoteSession session = app.getSession();
                    session.close();
                    app = null;
                    state = AppAwarenessState.INVALID;
                    updateCertificate();
                    return true;
                case ML_AWARE:
                    pendingApp = null;
                    return false;
                default:
                    return true;
            }
        } catch (ProtocolException e) {

            if (DrabeFenServerDebug.DBG) {
                ApplicationManager.logger.severe("Failed to add custom UI for app: "
                        + app.getComponentName());
            }
        }
        return false;
    }
}
