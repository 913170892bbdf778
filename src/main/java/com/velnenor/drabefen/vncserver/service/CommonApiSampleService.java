package com.velnenor.drabefen.vncserver.service;

import android.content.Intent;
import android.util.Base64;
import android.util.Pair;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import unnamed.AcmsException;
import unnamed.AcmsRevocationManager;
import unnamed.ApiException;
import unnamed.DrabeFenService;
import unnamed.LicenseLoader;

/**
 * The Common API service: external clients bind it with com.drabefen.android.service.BIND, the
 * device service with com.lantarex.drabefen.android.commonapi.BIND. Its session handler is the
 * ACMS revocation manager.
 */
public class CommonApiSampleService extends DrabeFenService {

    private static final Logger logger = Logger.getLogger("com.lantarex.sample.commonapi");

    /**
     * Time (ms since the epoch) after which a connection triggers a revocation check.
     */
    private long nextCheckTime = 0;

    public CommonApiSampleService() {
        super(new AcmsRevocationManager(null));
    }

    public static Logger getLogger() {
        return logger;
    }

    public static void logError(String message, Throwable e) {
        logger.log(Level.SEVERE, message, e);
    }

    public static String encodeBytes(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static long getNextCheckTime(CommonApiSampleService service) {
        return service.nextCheckTime;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AcmsRevocationManager revocationManager = (AcmsRevocationManager) getSession();
        revocationManager.setService(this);

        // The same licences go to the Common API host now and to the ACMS client when it starts.
        Vector licences = LicenseLoader.loadServerLicenses(this);
        revocationManager.setPendingPairs(licences);
        try {
            for (Iterator it = licences.iterator(); it.hasNext();) {
                readResource((String) ((Pair) it.next()).second);
            }
            start();
        } catch (ApiException e) {
            logError("Failed to start the Common API service", e);
        }
    }

    /**
     * The revocation alarm (AlarmReceiver) starts the service with REVOCATION_CHECK: it runs the
     * scheduled certificate check, as a connection does once the check is due.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.velnenor.drabefen.vncserver.acms.REVOCATION_CHECK".equals(intent.getAction())) {
            try {
                setEnabled(true);
            } catch (AcmsException e) {
                logError("RevocationCheck failed", e);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
