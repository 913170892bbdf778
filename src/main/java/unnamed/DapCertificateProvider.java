/*
 * Supplies a device private key, a device certificate, a manufacturer certificate and a trust-root
 * certificate. They are fetched once through a CredentialClient and then kept in memory. On the
 * first getter call, loadCertificates Blowfish-encrypts the blob chosen by getDapBlob, passes it
 * with the application context to requestAttestationCertificates, then Blowfish-decrypts the four
 * byte arrays in the returned Bundle. The results are stored only if all four succeed. Loading
 * runs under loadLock, and a failed attempt leaves every field null, so the next getter call
 * simply tries again. Each getter hands out a fresh copy, so callers cannot alter the cached
 * bytes.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides DAP certificates and keys.
 * The loaded values are cached during the lifetime of the object.
 */
public class DapCertificateProvider {
    /**
     * Class simple name plus "#", prepended to every log message from this class.
     */
    private static final String logPrefix = DapCertificateProvider.class.getSimpleName() + "#";
    private final Object lock = new Object();
    /**
     * The four cached values are assigned together, only in loadCertificates, so they are either
     * all null or all loaded.
     */
    private byte[] devicePrivateKey = null;
    private byte[] deviceCertificate = null;
    private byte[] manufacturerCertificate = null;
    private byte[] trustRootCertificate = null;
    /**
     * Serializes loadCertificates so concurrent getters do not issue overlapping credential
     * requests.
     */
    private final Object loadLock = new Object();
    /**
     * Always the application context; protected so the subclass can resolve its external files
     * directory from it.
     */
    protected final Context context;

    public DapCertificateProvider(Context context) {
        // Keeping the application context rather than the caller's avoids holding a shorter-lived
        // context, such as an Activity, for the provider's lifetime.
        this.context = context.getApplicationContext();
        if (DrabeFenServerDebug.DBG) {
            Log.i("DrabeFenServer", logPrefix + "created");
        }
    }

    /**
     * Uses the UTF-8 bytes of the key string as a Blowfish key with the provider's default mode
     * and padding; any exception is swallowed and null is returned instead.
     */
    private static byte[] encrypt(String key, byte[] data) {
        byte[] result = null;
        SecretKeySpec skeyspec = new SecretKeySpec(key.getBytes(Charset.forName("UTF-8")),
                "Blowfish");
        try {
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.ENCRYPT_MODE, skeyspec);
            result = cipher.doFinal(data);

        } catch (Exception e) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                Log.e("DrabeFenServer", logPrefix + "encrypt failed");
            }
        }
        return result;
    }

    /**
     * Only the listed checked types can arise inside the try, so Java's precise rethrow lets the
     * caught GeneralSecurityException be rethrown under this narrower throws clause.
     */
    private static byte[] decrypt(String key, byte[] data)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec skeyspec = new SecretKeySpec(key.getBytes(Charset.forName("UTF-8")),
                "Blowfish");
        try {
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.DECRYPT_MODE, skeyspec);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                Log.w("DrabeFenServer", logPrefix + "decrypt failed");
            }
            throw e;
        }
    }

    private void loadCertificates() {
        synchronized (loadLock) {
            // Once all four values are cached, later calls return here immediately, so a
            // successful load happens at most once per object.
            if (devicePrivateKey != null && deviceCertificate != null
                    && manufacturerCertificate != null && trustRootCertificate != null) {
                return;
            }
            CredentialClient client = new CredentialClient();
            // If encryption fails, blob is null and is still handed to the client.
            byte[] blob = encrypt("BLOB_KEY_PLACEHOLDER", getDapBlob());
            Bundle bundle = client.requestAttestationCertificates(this.context, blob);
            try {
                // A null bundle means the request failed; returning leaves the cache empty so a
                // later getter retries the whole request.
                if (bundle == null) {
                    if (DrabeFenServerDebug.DBG_INSECURE) {
                        Log.w("DrabeFenServer", logPrefix + "Failed to load DAP Certificates");
                    } else if (DrabeFenServerDebug.DBG) {
                        Log.w("DrabeFenServer", logPrefix + "Failed to load 2");
                    }
                    return;
                }
                // Every one of these four entries must be present; if any is missing, none of them
                // are used.
                byte[] encPrivKey = bundle.getByteArray("KEY_DEVICE_CERT_PRIV_KEY");
                byte[] encDeviceCert = bundle.getByteArray("KEY_DEVICE_CERT");
                byte[] encManufactureCert = bundle.getByteArray("KEY_MANUFACTURER_CERT");
                byte[] encTrustrootCert = bundle.getByteArray("KEY_TRUST_ROOT_CERT");
                if (encPrivKey == null || encDeviceCert == null || encManufactureCert == null
                        || encTrustrootCert == null) {
                    if (DrabeFenServerDebug.DBG_INSECURE) {
                        Log.w("DrabeFenServer", logPrefix + "Failed to load DAP Certificates");
                    } else if (DrabeFenServerDebug.DBG) {
                        Log.w("DrabeFenServer", logPrefix + "Failed to load 2");
                    }
                    return;
                }
                // All four values use the same key string; an exception from any call jumps to the
                // catch and discards values already decrypted.
                byte[] privKey = decrypt("CERT_KEY_PLACEHOLDER", encPrivKey);
                byte[] deviceCert = decrypt("CERT_KEY_PLACEHOLDER", encDeviceCert);
                byte[] manufactureCert = decrypt("CERT_KEY_PLACEHOLDER", encManufactureCert);
                byte[] trustRootCert = decrypt("CERT_KEY_PLACEHOLDER", encTrustrootCert);
                if (privKey == null || deviceCert == null || manufactureCert == null
                        || trustRootCert == null) {
                    if (DrabeFenServerDebug.DBG_INSECURE) {
                        Log.w("DrabeFenServer", logPrefix + "Failed to decrypt DAP Certificates");
                    } else if (DrabeFenServerDebug.DBG) {
                        Log.w("DrabeFenServer", logPrefix + "Failed to get 2");
                    }
                    return;
                }
                // Assigned only after all four decrypted, which keeps the all-or-none rule for the
                // cached fields.
                devicePrivateKey = privKey;
                deviceCertificate = deviceCert;
                manufacturerCertificate = manufactureCert;
                trustRootCertificate = trustRootCert;
            } catch (GeneralSecurityException e) {
                if (DrabeFenServerDebug.DBG_INSECURE) {
                    Log.w("DrabeFenServer", logPrefix + "Failed to decrypt DAP Certificates", e);
                } else if (DrabeFenServerDebug.DBG) {
                    Log.w("DrabeFenServer", logPrefix + "Failed to get 2: " + e);
                }
            } finally {
                // Runs on every exit from the try, including the early returns above, but not when
                // the cache was already full.
                System.gc();
            }
        }
    }

    /**
     * Triggers a load if needed and returns a copy, or null when loading failed.
     */
    public byte[] getTrustRootCertificate() {
        loadCertificates();
        return trustRootCertificate != null ? Arrays.copyOf(trustRootCertificate,
                trustRootCertificate.length)
                : null;
    }

    /**
     * Here the separate trust-root variant is the same value; the subclass overrides it to read
     * its own file first.
     */
    public byte[] getTrustRootCertificateAcms() {
        return getTrustRootCertificate();
    }

    public byte[] getManufacturerCertificate() {
        loadCertificates();
        return manufacturerCertificate != null ? Arrays.copyOf(manufacturerCertificate,
                manufacturerCertificate.length)
                : null;
    }

    public byte[] getDeviceCertificate() {
        loadCertificates();
        return deviceCertificate != null ? Arrays.copyOf(deviceCertificate,
                deviceCertificate.length)
                : null;
    }

    /**
     * Like the other getters, this returns a copy of the key, so clearing or editing the result
     * does not touch the cache.
     */
    public byte[] getDevicePrivateKey() {
        loadCertificates();
        return devicePrivateKey != null ? Arrays.copyOf(devicePrivateKey, devicePrivateKey.length)
                : null;
    }

    /**
     * Returns the proper DAP blob.
     * By default returns the built-in blob.
     *
     * @return The DAP blob.
     */
    byte[] getDapBlob() {
        // Only builds with DEV_SETTINGS read the preference: "1" picks EmbeddedData, "2" picks
        // EmbeddedBlobs. Any other value, such as the default "0" or "3", falls through to
        // BlobHolder.
        if (DrabeFenServerDebug.DEV_SETTINGS) {
            try {
                String dapBlobPref = PreferenceManager.getDefaultSharedPreferences(this.context)
                        .getString("somc_vnc_drabefen_dap_blob", "0");
                if ("1".equals(dapBlobPref)) {
                    return EmbeddedData.getEmbeddedData();
                } else if ("2".equals(dapBlobPref)) {
                    return EmbeddedBlobs.getBlob();
                }
            } catch (Exception e) {
                if (DrabeFenServerDebug.DBG_INSECURE) {
                    Log.w("DrabeFenServer", logPrefix + "get DAP blob pref failed: " + e.toString());
                } else if (DrabeFenServerDebug.DBG) {
                    Log.w("DrabeFenServer", logPrefix + "get pref failed: " + e.toString());
                }
            }
        }
        return BlobHolder.getData();
    }
}
