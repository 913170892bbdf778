/*
 * Extends the certificate provider so that each getter first tries a file in a "vnc/drabefen/"
 * directory under the app's external files directory. It falls back to the parent's cached,
 * credential-client values when the file is missing, unreadable or storage is unavailable. Files
 * are read again on every call; only the directory is cached. The static isExternalStorageEnabled
 * reports whether the developer preference for this behaviour is on; nothing in the class consults
 * it itself.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExternalDapCertificateProvider extends DapCertificateProvider {
    /**
     * Separate prefix because the parent's field is private.
     */
    private static final String logPrefix = ExternalDapCertificateProvider.class.getSimpleName() + "#";
    /**
     * Set lazily by getExternalDir; stays null while external storage is unavailable, so later
     * calls try again.
     */
    private File externalDir;

    public ExternalDapCertificateProvider(Context context) {
        super(context);
        if (DrabeFenServerDebug.DBG) {
            Log.i("DrabeFenServer", logPrefix + "created");
        }
    }

    public static boolean isExternalStorageEnabled(Context context) {
        // Both conditions must hold and the preference defaults to false; when DEV_SETTINGS is
        // false, the preference is never read.
        boolean isAvailable = (DrabeFenServerDebug.DEV_SETTINGS && PreferenceManager
                .getDefaultSharedPreferences(context).getBoolean(
                        "somc_vnc_drabefen_dap_external_file", false));
        if (isAvailable) {
            if (DrabeFenServerDebug.DBG) {
                Log.i("DrabeFenServer", logPrefix + "use sdcard");
            }
        }
        return isAvailable;
    }

    /**
     * Returns the whole file, or null when the directory or file is unavailable or an IOException
     * occurs. An existing empty file yields a zero-length array rather than null, so no fallback
     * happens for it.
     */
    private byte[] readFile(String fileName) {
        byte[] buf = null;
        InputStream is = null;
        if (DrabeFenServerDebug.DBG_INSECURE) {
            Log.d("DrabeFenServer", logPrefix + "readFile: path=" + fileName);
        }
        File dir = getExternalDir();
        if (dir == null) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", logPrefix + "Storage cannot be accessed");
            }
        } else {
            File file = new File(dir, fileName);
            if (!file.exists()) {
                if (DrabeFenServerDebug.DBG) {
                    Log.d("DrabeFenServer", logPrefix + "File is not found");
                }
            } else {
                try {
                    is = new FileInputStream(file);
                    buf = new byte[(int) file.length()];
                    int position = 0;
                    // A single read may return fewer bytes than requested, so reads repeat until
                    // the buffer is full or the stream ends.
                    while (position < buf.length) {
                        int read = is.read(buf, position, buf.length - position);
                        if (read < 0) {
                            // EOF
                            break;
                        }
                        position += read;
                    }
                } catch (IOException ie) {
                    if (DrabeFenServerDebug.DBG) {
                        Log.w("DrabeFenServer", logPrefix + "Can not generate load file " + fileName);
                    }
                    // Null on an I/O error so the caller falls back to the parent value instead of
                    // using part of a file.
                    buf = null;
                } finally {
                    // A failure while closing is ignored because buf has already been decided.
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException ie) {
                    }
                }
            }
        }
        return buf;
    }

    private File getExternalDir() {
        if (this.externalDir == null) {
            File externalStorageDir = this.context.getExternalFilesDir(null);
            if (externalStorageDir != null) {
                // The directory is only named here, not created; readFile checks each file's
                // existence.
                this.externalDir = new File(externalStorageDir, "vnc/drabefen/");
                if (DrabeFenServerDebug.DBG) {
                    Log.i("DrabeFenServer", logPrefix + "Dir path: " + this.externalDir.getAbsolutePath());
                }
            } else if (DrabeFenServerDebug.DBG) {
                Log.i("DrabeFenServer", logPrefix + "External storage cannot be accessed");
            }
        }
        return this.externalDir;
    }

    /**
     * @see unnamed.DapCertificateProvider#getTrustRootCertificate()
     */
    @Override
    public byte[] getTrustRootCertificate() {
        // For example, if TrustRootCertificate.der is absent, the parent's cached trust root is
        // returned.
        byte[] certData = readFile("TrustRootCertificate.der");
        if (certData == null) {
            certData = super.getTrustRootCertificate();
        }
        return certData;
    }

    /**
     * @see unnamed.DapCertificateProvider#getTrustRootCertificateAcms()
     */
    @Override
    public byte[] getTrustRootCertificateAcms() {
        byte[] certData = readFile("TrustRootCertificateACMS.der");
        if (certData == null) {
            // The parent's ACMS method calls getTrustRootCertificate, which dispatches back to
            // this class. The chain is therefore TrustRootCertificateACMS.der, then
            // TrustRootCertificate.der, then the cached trust root.
            certData = super.getTrustRootCertificateAcms();
        }
        return certData;
    }

    /**
     * @see unnamed.DapCertificateProvider#getManufacturerCertificate()
     */
    @Override
    public byte[] getManufacturerCertificate() {
        byte[] certData = readFile("ManufacturerCertificate.der");
        if (certData == null) {
            certData = super.getManufacturerCertificate();
        }
        return certData;
    }

    /**
     * @see unnamed.DapCertificateProvider#getDeviceCertificate()
     */
    @Override
    public byte[] getDeviceCertificate() {
        byte[] certData = readFile("DeviceCertificate.der");
        if (certData == null) {
            certData = super.getDeviceCertificate();
        }
        return certData;
    }

    /**
     * @see unnamed.DapCertificateProvider#getDevicePrivateKey()
     */
    @Override
    public byte[] getDevicePrivateKey() {
        // The file's bytes are returned as read, with no parsing or format check.
        byte[] keyData = readFile("DeviceCertificatePrivateKey.pkcs8");
        if (keyData == null) {
            keyData = super.getDevicePrivateKey();
        }
        return keyData;
    }
}
