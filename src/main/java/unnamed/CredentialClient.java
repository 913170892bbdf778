package unnamed;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

import org.jssec.android.shared.PkgCert;
import org.jssec.android.shared.SigPerm;
import org.jssec.android.shared.Utils;

/**
 * This class is wrapper for the credential provider of license functions.
 */
public class CredentialClient {

    /** Logging prefix */
    private static final String logPrefix = CredentialClient.class.getSimpleName() + "#";

    /** Credential provide is the Uri */
    private static final Uri credentialUri = Uri.parse("content://com.velnenor.drabefen.system.credentialprovider");

    /** The signature hash cached */
    private static String cachedSignature = null;

    /**
     * Gets the package name of the ContentProvider.
     */
    private static String getProviderPackage(Context context, Uri uri) {
        // Returns null when no provider is registered for the authority.
        ProviderInfo info = context.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
        if (info != null)
            return info.packageName;
        else
            return null;
    }

    /**
     * Prefix logging with server name and class
     */
    private static void log(int priority, String message) {
        Log.println(priority, "DrabeFenServer", logPrefix + message);
    }

    /**
     * Prefix logging with server name and class
     */
    private static void logError(int priority, String message, Throwable e) {
        // A full stack trace only with DBG_INSECURE; otherwise just the exception's toString.
        if (DrabeFenServerDebug.DBG_INSECURE)
            Log.println(priority, "DrabeFenServer", logPrefix + message + "\n" + Log.getStackTraceString(e));
        else
            Log.println(priority, "DrabeFenServer", logPrefix + message + " : " + e.toString());
    }

    /**
     * Gets the hash of the signing certificate.
     */
    private static String getSigningHash(Context context) {
        // Computed once and then reused for the life of the process. The choice depends on
        // Utils.isTestCertUsed at the first call.
        if (cachedSignature == null)
            if (Utils.isTestCertUsed(context))
                cachedSignature = "FF61EDA8 F583DF41 2C5DFF08 D5575A99 76F25CE6 3B9E06CE 2BC48FC4 4968FBCF";
            else
                cachedSignature = "6339375A C295CB0C D22811B9 7ACCD401 04BD4A01 85D4DD22 89B81860 C15D623C";
        return cachedSignature;
    }

    /**
     * Tests if the ContentProvider is secure.
     *
     * To enhance the security, it checks the signature for the permission and
     * the ContentProvider.
     */
    private boolean isProviderTrusted(Context context) {
        // All three checks must pass: the permission's signature, the provider's package name, and
        // the provider's certificate. Any failure makes the callers return null without calling
        // the provider.
        String signature = getSigningHash(context);
        // Validate that the permission is defined and granted by system signature
        if (SigPerm.test(context, "com.velnenor.drabefen.system.permission.CREDENTIAL", signature) == false) {
            if (DrabeFenServerDebug.DBG)
                log(Log.WARN, "Permission is not defined by system");
            return false;
        }

        // Validate the signature of ContentProvider
        String provider = getProviderPackage(context, credentialUri);
        if ("com.velnenor.drabefen.system".equals(provider) == false) {
            if (DrabeFenServerDebug.DBG)
                log(Log.DEBUG, "Invalid ContentProvider package: " + provider);
            return false;
        }
        if (PkgCert.test(context, provider, signature) == false) {
            if (DrabeFenServerDebug.DBG)
                log(Log.DEBUG, "Invalid ContentProvider hash");
            return false;
        }

        return true;
    }

    /**
     * Gets the attestation certificates with the given challenge tied to it.
     */
    public Bundle requestAttestationCertificates(Context context, byte[] challenge) {
        if (DrabeFenServerDebug.DBG_INSECURE)
            log(Log.INFO, "requestAttestationCertificates");

        if (isProviderTrusted(context) == false)
            return null;

        Bundle ret = null;
        try {
            Bundle extras = new Bundle(1);
            // The challenge is stored under the null key; the provider has to read it from that
            // key.
            extras.putByteArray(null, challenge);
            // Returns null if the provider check fails, if the provider returns nothing, or if the
            // call throws. Exceptions are logged, never rethrown.
            ret = context.getContentResolver().call(credentialUri, "getAttestationCertificates", null, extras);

            if (ret == null && DrabeFenServerDebug.DBG) {
                if (DrabeFenServerDebug.DBG_INSECURE)
                    log(Log.DEBUG, "Failed to getAttestationCertificates : null");
                else
                    log(Log.DEBUG, "Failed to get 2 : null");
            }
        } catch (Exception e) {
            if (DrabeFenServerDebug.DBG) {
                if (DrabeFenServerDebug.DBG_INSECURE)
                    logError(Log.WARN, "Failed to getAttestationCertificates", e);
                else
                    logError(Log.WARN, "Failed to get 2", e);
            }
        }

        return ret;
    }

    /**
     * Gets the license key.
     */
    public byte[] requestLicenseKey(Context context) {
        if (DrabeFenServerDebug.DBG_INSECURE)
            log(Log.INFO, "requestLicenseKey");

        if (isProviderTrusted(context) == false)
            return null;

        byte[] ret = null;
        try {
            Bundle output = context.getContentResolver().call(credentialUri, "getKey", null, null);
            if (output != null)
                ret = output.getByteArray(null);
        } catch (Exception e) {
            if (DrabeFenServerDebug.DBG) {
                if (DrabeFenServerDebug.DBG_INSECURE)
                    logError(Log.WARN, "Failed to getKey", e);
                else
                    logError(Log.WARN, "Failed to get 1", e);
            }
        }

        return ret;
    }
}
