/*
 * Answers debug queries about the application list and certificate metadata through an AIDL stub.
 * onBind returns the stub only when the bind intent's action equals the IDebugService interface
 * name. Each per-app query resolves the id through getAppInfo against the device service's current
 * application manager on every call. An unknown id yields null, 0, -1 or, for the expiry checks,
 * true. Timing values come from the credential-store bundle of the app's profile. Certificate info
 * is built from an XML document embedded in an extension of each stored certificate.
 */
package com.velnenor.drabefen.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.List;

import unnamed.ApplicationManager;
import unnamed.AppInfo2;
import unnamed.CredentialStoreHolder;
import unnamed.DrabeFenAppInfo;

/**
 * Helper service for accessing debug information about the DrabeFen applications and their
 * certificates.
 */
public class DebugService extends Service {

    /**
     * The prefix puts the class name and '#' in front of every log message from this service.
     */
    static final String SUB_TAG = DebugService.class.getSimpleName() + "#";
    /* The latest (at least partially) supported interface version of this class. */
    private static final int DEBUG_INTERFACE_VERSION = 2;

    /**
     * A single stub instance is shared by every client that binds with the matching action.
     */
    private IDebugService.Stub debugServiceInstance = new IDebugService.Stub() {
        private AppInfo2 getAppInfo(int appId) {
            TmServerDeviceService mlService = TmServerDeviceService.getInstance();
            ApplicationManager applicationList = mlService.getAppList();
            if (applicationList == null) {
                return null;
            } else {
                SparseArray<AppInfo2> drabeFenAppList = applicationList.getApplications();
                // The lookup is by app id (the SparseArray key), not by position. A missing key
                // gives null.
                AppInfo2 ai = drabeFenAppList.get(appId);
                return ai;
            }
        }

        // Returns -1 when the app is missing, is not a DrabeFenAppInfo, has no profile, or when
        // the metadata lacks the key. Callers cannot tell these cases apart from a stored value of
        // -1.
        private long getMetaData(int appId, String key) {
            AppInfo2 ai = getAppInfo(appId);
            if (ai == null) {
                return -1;
            } else if (ai instanceof DrabeFenAppInfo) {
                String profileName = ((DrabeFenAppInfo)ai).getProfile();
                if (profileName == null) {
                    return -1;
                }
                Bundle metadata = CredentialStoreHolder.getInstance(DebugService.this)
                        .getBundle(profileName);
                if (metadata == null) {
                    return -1;
                } else if (!metadata.containsKey(key)) {
                    return -1;
                } else {
                    // If the stored value under the key is not a long, Bundle.getLong yields 0.
                    return metadata.getLong(key);
                }
            } else {
                return -1;
            }
        }

        private String getCertificateXml(X509Certificate cert) {
            String xmlDoc = null;
            byte[] certBytes = null;
            // getExtensionValue returns the DER-encoded value of the extension with this OID, or
            // null when the certificate lacks it.
            certBytes = cert.getExtensionValue("1.3.6.1.4.1.41577.2.1");
            if (certBytes != null) {
                try {
                    // The default position 2 assumes one tag byte followed by one short-form
                    // length byte.
                    int certPosition = 2;
                    int certLength = 0;
                    // The extension value is a DER OCTET STRING holding the XML document
                    if (certBytes[0] == 4) {
                        // Example: bytes 04 05 … give length 5, with the text starting at index 2.
                        if ((certBytes[1] & 0x80) == 0) { // short form
                            certLength = certBytes[1] & 0xff;
                        } else { // long form
                            // Example: bytes 04 82 01 2C … give count 2, length 0x012C = 300, and
                            // a start at index 4.
                            int count = certBytes[1] & 0x7f;
                            for (int i = 0; i < count; i++) {
                                certLength = (certLength << 8) | (certBytes[2 + i] & 0xff);
                            }
                            certPosition = 2 + count;
                        }
                        // Bytes that run past the array end throw an IndexOutOfBoundsException
                        // subclass, which the catch below turns into a null result.
                        xmlDoc = new String(certBytes, certPosition, certLength,
                                Charset.forName("UTF-8"));
                    }
                } catch (IndexOutOfBoundsException ioob) {
                    // Malformed extension, no XML is returned
                }
            }

            // Null when the extension is absent, its first byte is not the OCTET STRING tag 4, or
            // the length runs past the data.
            return xmlDoc;
        }

        @Override
        public int getAppCategory(int appId) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "getAppCategory()");
            }
            AppInfo2 app = getAppInfo(appId);
            if (app == null) {
                return 0;
            } else {
                // The application's priority is reported as its category. Unknown ids give 0.
                return app.getPriority();
            }
        }

        @Override
        public int[] getApplicationIds() {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "getApplicationIds()");
            }
            TmServerDeviceService mlService = TmServerDeviceService.getInstance();
            ApplicationManager applicationList = mlService.getAppList();

            // Without an application manager the caller gets null rather than an empty array.
            if (applicationList == null) {
                return null;
            } else {
                SparseArray<AppInfo2> applications = applicationList.getApplications();
                // Ids are filled in key order, so the array is ascending.
                int[] applicationIds = new int[applications.size()];
                for (int i = 0; i < applications.size(); i++) {
                    applicationIds[i] = applications.keyAt(i);
                }
                return applicationIds;
            }
        }

        @Override
        public String getApplicationCertificateInfo(int appId) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "getApplicationCertificateInfo()");
            }
            String resultXML = null;
            AppInfo2 ai = getAppInfo(appId);
            if (ai == null) {
                // Unknown apps, non-DrabeFen apps, apps without a profile and profiles without
                // stored certificates all return null.
                return resultXML;
            } else if (ai instanceof DrabeFenAppInfo) {
                String profileName = ((DrabeFenAppInfo)ai).getProfile();
                if (profileName == null) {
                    return resultXML;
                }
                List<X509Certificate> list = CredentialStoreHolder.getInstance(DebugService.this)
                        .getEntries(profileName);
                if (list == null) {
                    return resultXML;
                } else {
                    StringBuilder builder = new StringBuilder();
                    // Each certificate's XML is followed by a blank line, and certificates without
                    // the extension are skipped. An empty certificate list yields an empty string,
                    // not null.
                    for (X509Certificate x509Certificate : list) {
                        String xml = getCertificateXml(x509Certificate);
                        if (xml != null) {
                            builder.append(xml).append("\n\n");
                        }
                    }
                    resultXML = builder.toString();
                }
            }
            return resultXML;
        }

        @Override
        public String getAppName(int appId) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "getAppName()");
            }
            String name = null;
            AppInfo2 app = getAppInfo(appId);
            if (app == null) {
                name = null;
            } else {
                // The component name serves as the app name.
                name = app.getComponentName();
            }
            return name;
        }

        @Override
        public String getAppPackageName(int appId) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "getAppPackageName()");
            }
            String packageName = null;
            AppInfo2 app = getAppInfo(appId);
            if (app == null) {
                packageName = null;
            } else {
                packageName = app.getPackageName();
            }
            return packageName;
        }

        @Override
        public long getCertInfoFirstCreated(int appId) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "getCertInfoFirstCreated()");
            }
            // The three certificate timestamps read the bundle keys "CreationDate",
            // "ModificationDate" and "LastQueryDate".
            return getMetaData(appId, "CreationDate");
        }

        @Override
        public long getCertInfoLastModified(int appId) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "getCertInfoLastModified()");
            }
            return getMetaData(appId, "ModificationDate");
        }

        @Override
        public long getCertInfoLastQuery(int appId) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "getCertInfoLastQuery()");
            }
            return getMetaData(appId, "LastQueryDate");
        }

        @Override
        public int getContentCategory(int appId) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "getContentCategory()");
            }
            int type = 0;
            AppInfo2 app = getAppInfo(appId);
            if (app == null) {
                type = 0;
            } else {
                type = app.getType();
            }
            return type;
        }

        @Override
        public int getInterfaceVersion() {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "getInterfaceVersion()");
            }
            return DEBUG_INTERFACE_VERSION;

        }

        @Override
        public long getNonRestrictedGracePeriod(int appId) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "getNonRestrictedGracePeriod()");
            }
            // The non-restricted grace period is stored under "BaseGrace", while the restricted
            // one below uses "DriveGrace".
            long nonRestrictedGraceTime =
                    getMetaData(appId, "BaseGrace");
            return nonRestrictedGraceTime;
        }

        @Override
        public long getQueryPeriod(int appId) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "getQueryPeriod()");
            }
            return getMetaData(appId, "QueryPeriod");
        }

        @Override
        public long getRestrictedGracePeriod(int appId) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "getRestrictedGracePeriod()");
            }
            return getMetaData(appId, "DriveGrace");
        }

        @Override
        public boolean isAllGraceExpired(int appId) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "isAllGraceExpired()");
            }
            boolean allExpired = false;
            AppInfo2 ai = getAppInfo(appId);
            // An unknown id or a non-DrabeFen app is reported as expired, so a missing app never
            // looks valid.
            if (!(ai instanceof DrabeFenAppInfo)) {
                allExpired = true;
            } else {
                // All grace is treated as expired exactly when the app is restricted.
                allExpired = ((DrabeFenAppInfo)ai).isRestricted();
            }

            return allExpired;
        }

        @Override
        public boolean isDriveCertifiedApp(int appId) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "isDriveCertifiedApp()");
            }
            // A new server-service object is built from the application context on every call,
            // even when the id turns out to be unknown.
            DrabeFenVncServerService mlVncService =
                    new DrabeFenVncServerService(DebugService.this.getApplicationContext());
            AppInfo2 app = getAppInfo(appId);
            boolean isDriveCertifiedApp = false;
            if (app == null) {
                isDriveCertifiedApp = false;
            } else {
                isDriveCertifiedApp = mlVncService.isDriveCertifiedApp(app);
            }
            return isDriveCertifiedApp;
        }

        @Override
        public boolean isNonRestrictedGraceExpired(int appId) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "isNonRestrictedGraceExpired()");
            }
            boolean nonRestrictedGotExpired = false;
            AppInfo2 ai = getAppInfo(appId);
            // As in isAllGraceExpired, unknown or non-DrabeFen apps count as expired.
            if (!(ai instanceof DrabeFenAppInfo)) {
                nonRestrictedGotExpired = true;
            } else {
                // Non-restricted grace counts as expired when the app cannot be launched.
                nonRestrictedGotExpired = !((DrabeFenAppInfo)ai).isLaunchable();
            }

            return nonRestrictedGotExpired;
        }

        @Override
        public boolean isRestrictedGraceExpired(int appId) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "isRestrictedGraceExpired()");
            }
            boolean restrictedGotExpired = false;
            AppInfo2 ai = getAppInfo(appId);
            if (!(ai instanceof DrabeFenAppInfo)) {
                restrictedGotExpired = true;
            } else {
                // Restricted grace counts as expired when the app is partially restricted.
                restrictedGotExpired = ((DrabeFenAppInfo)ai).isPartiallyRestricted();
            }
            return restrictedGotExpired;
        }

        @Override
        public void requestManualRevocation() {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "requestManualRevocation()");
            }
            TmServerDeviceService mlService = TmServerDeviceService.getInstance();
            // Revocation here consists only of asking the device service to refresh the client
            // device.
            mlService.refreshClientDevice();
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binds with any other action get null, so the client receives no binder.
        if (IDebugService.class.getName().equals(intent.getAction())) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "onBind()");
            }
            return debugServiceInstance;
        }
        return null;
    }
}
