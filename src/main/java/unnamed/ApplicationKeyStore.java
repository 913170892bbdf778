/*
 * Supplies the attestation material for the application. It keeps an RSA application key pair in
 * app-private files, answers trust-root and certificate queries from a DapCertificateProvider,
 * keeps a 20-byte register that is extended with SHA-1, and signs quotes with the device private
 * key. The constructor calls loadKeys. If the key files are missing or unreadable, a
 * KeyPairGeneratorTask thread generates new keys and passes them to storeKeys, then calls
 * onKeyGenerationFinished, which clears keyThread and wakes waiters. The two application-key
 * getters block in waitForKeys until that happens, so they never return a half-built pair.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationKeyStore implements AttestationStore {
    static final Logger log = Logger
            .getLogger("com.lantarex.sample.dapsupport");
    /**
     * Chosen once in the constructor from the external-storage setting; every certificate,
     * trust-root and device-key lookup goes through it.
     */
    private final DapCertificateProvider storage;
    /**
     * Stays null if the constructor's getInstance call throws, and then the key loading and quote
     * signing steps are skipped.
     */
    private KeyFactory keyFactory;
    /**
     * Non-null only while a generation thread is running; it is read and written under this
     * object's monitor, which waitForKeys waits on.
     */
    private Thread keyThread;
    private KeyPair keyPair;
    /**
     * Created lazily as 20 zero bytes, which matches the SHA-1 digest length, so every extend
     * keeps it at 20 bytes.
     */
    private byte[] pcrValue = null;
    private byte[] lastNonce;

    public ApplicationKeyStore(Context context) {
        CryptoSetup.init();

        try {
            // If either exception below is thrown, loadKeys never runs, so no generator thread
            // starts and keyPair stays null; the key getters then return null without blocking.
            keyFactory = KeyFactory.getInstance("RSA", "");
            loadKeys(context);

        } catch (NoSuchAlgorithmException e) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                log.log(Level.SEVERE, "Failed to get key factory", e);
            } else if (DrabeFenServerDebug.DBG) {
                log.log(Level.SEVERE, "Failed to get key factory: " + e);
            }
        } catch (NoSuchProviderException e) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                log.log(Level.SEVERE, "Failed to get key factory", e);
            } else if (DrabeFenServerDebug.DBG) {
                log.log(Level.SEVERE, "Failed to get key factory: " + e);
            }
        }

        // storage is final, so it must be assigned on every path, including after a key factory
        // failure.
        if (ExternalDapCertificateProvider.isExternalStorageEnabled(context)) {
            storage = new ExternalDapCertificateProvider(context);
        } else {
            storage = new DapCertificateProvider(context);
        }
    }

    /**
     * Runs with the monitor held, so a generator thread started here cannot enter storeKeys until
     * this method returns.
     */
    private synchronized void loadKeys(Context context) {
        try {
            byte[] privateKeyData = readKeyFile(context,
                    "UPnPApplicationPrivate.key");
            byte[] publicKeyData = readKeyFile(context,
                    "UPnPApplicationPublic.key");

            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(
                    privateKeyData);

            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(
                    publicKeyData);

            PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);
            PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

            keyPair = new KeyPair(publicKey, privateKey);

            if (DrabeFenServerDebug.DBG) {
                log.info("Read stored UPnP application keys successfully");
            }
            // Returning here is what skips starting a generator thread when both files load.
            return;
        } catch (FileNotFoundException ignore) {
            if (DrabeFenServerDebug.DBG) {
                log.info("No UPnP application key present, generating new key");
            }
        } catch (InvalidKeySpecException e) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                log.log(Level.SEVERE, "Failed to read UPnP application key", e);
            } else if (DrabeFenServerDebug.DBG) {
                log.log(Level.SEVERE, "Failed to read UPnP application key: "
                        + e);
            }
        } catch (IOException e) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                log.log(Level.SEVERE, "Failed to read UPnP application key", e);
            } else if (DrabeFenServerDebug.DBG) {
                log.log(Level.SEVERE, "Failed to read UPnP application key: "
                        + e);
            }
        }

        // keyThread is assigned before start so that any later waitForKeys call already sees a
        // running generation.
        keyThread = new Thread(new KeyPairGeneratorTask(this, context),
                "UPnPKeyGenerator");
        keyThread.start();
    }

    private static void writeKeyFile(Context context, String filename,
            byte[] data) throws IOException {
        // MODE_PRIVATE replaces any earlier file with the same name, and the finally block closes
        // the stream even when the write fails.
        FileOutputStream outputStream = context.openFileOutput(filename,
                Context.MODE_PRIVATE);
        try {
            outputStream.write(data);
        } finally {
            outputStream.close();
        }
    }

    /**
     * keyPair is set before writing, so the new keys are usable in memory even if saving them
     * fails.
     */
    synchronized void storeKeys(Context context, KeyPair keys) {
        keyPair = keys;

        try {
            X509EncodedKeySpec publicKeySpec = keyFactory.getKeySpec(
                    keys.getPublic(), X509EncodedKeySpec.class);
            PKCS8EncodedKeySpec privateKeySpec = keyFactory.getKeySpec(
                    keys.getPrivate(), PKCS8EncodedKeySpec.class);

            // The private key is written first; if the public write then fails, the next loadKeys
            // gets FileNotFoundException for the public file and generates a fresh pair.
            writeKeyFile(context, "UPnPApplicationPrivate.key",
                    privateKeySpec.getEncoded());
            writeKeyFile(context, "UPnPApplicationPublic.key",
                    publicKeySpec.getEncoded());
        } catch (IOException e) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                log.log(Level.SEVERE, "Failed to store UPnP application Key",
                        e);
            } else if (DrabeFenServerDebug.DBG) {
                log.log(Level.SEVERE,
                        "Failed to store UPnP application Key: " + e);
            }
        } catch (InvalidKeySpecException e) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                log.log(Level.SEVERE, "Failed to store UPnP application Key",
                        e);
            } else if (DrabeFenServerDebug.DBG) {
                log.log(Level.SEVERE,
                        "Failed to store UPnP application Key: " + e);
            }
        }
    }

    /**
     * Reads the whole file in 1024-byte chunks until read returns -1; a 2500-byte file takes reads
     * of 1024, 1024 and 452 bytes. A missing file throws FileNotFoundException from openFileInput
     * straight to the caller.
     */
    private static byte[] readKeyFile(Context context, String filename)
            throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            FileInputStream fileStream = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[1024];
                int count;

                while ((count = fileStream.read(buffer)) >= 0) {
                    byteStream.write(buffer, 0, count);
                }

                return byteStream.toByteArray();
            } finally {
                fileStream.close();
            }

        } finally {
            byteStream.close();
        }
    }

    /**
     * Called from the generator task's finally block, so waiters are released whether generation
     * succeeded or failed.
     */
    final synchronized void onKeyGenerationFinished() {
        keyThread = null;
        notifyAll();
    }

    /**
     * wait releases the monitor so the generator can finish; an interrupt is logged and the loop
     * waits again for keyThread to become null.
     */
    private synchronized void waitForKeys() {
        while (keyThread != null) {
            try {
                wait();
            } catch (InterruptedException e) {
                if (DrabeFenServerDebug.DBG_INSECURE) {
                    log.log(Level.SEVERE, "Interrupted", e);
                } else if (DrabeFenServerDebug.DBG) {
                    log.log(Level.SEVERE, "Interrupted: " + e);
                }
            }
        }
    }

    @Override
    public boolean measureComponent(String componentID) {
        if (DrabeFenServerDebug.DBG_INSECURE) {
            log.info("measureComponent: componentID=" + componentID);
        }

        // Only the exact ID "TerminalMode:RTP-Client" yields false; any other ID yields true, and
        // a null ID throws NullPointerException.
        return !componentID.equals("TerminalMode:RTP-Client");
    }

    @Override
    public boolean isKnownTrustRoot(String trustRootHash) {
        if (DrabeFenServerDebug.DBG_INSECURE) {
            log.info("isKnownTrustRoot: trustRootHash=" + trustRootHash);
        }
        boolean result = false;

        try {
            // Parses the stored trust root, hashes its public key's encoded form with SHA-256, and
            // compares the Base64 text, without line breaks, to the given hash; a missing
            // certificate or any caught exception gives false.
            CertificateFactory factory = CertificateFactory.getInstance("");
            byte[] trustRootBytes = storage.getTrustRootCertificate();
            if (trustRootBytes != null) {
                Certificate certificate = factory
                        .generateCertificate(new ByteArrayInputStream(
                                trustRootBytes));
                MessageDigest messageDigest = MessageDigest
                        .getInstance("SHA-256");
                messageDigest.reset();
                result = trustRootHash.equals(Base64.encodeToString(
                        messageDigest.digest(certificate.getPublicKey()
                                .getEncoded()), Base64.NO_WRAP));
            }
        } catch (NoSuchAlgorithmException e) {
            if (DrabeFenServerDebug.DBG) {
                log.severe("Can not validate the trustroot hash");
            }

        } catch (CertificateException e) {
            if (DrabeFenServerDebug.DBG) {
                log.severe("Can not validate the trustroot hash");
            }
        }
        return result;
    }

    @Override
    public byte[] TPM_Extend() {
        if (DrabeFenServerDebug.DBG_INSECURE) {
            log.info("");
        }
        // Returns a copy so callers cannot change the register; the first call sets it to 20 zero
        // bytes.
        if (pcrValue == null) {
            pcrValue = new byte[20];
        }
        byte[] value = new byte[pcrValue.length];
        System.arraycopy(pcrValue, 0, value, 0, pcrValue.length);
        return value;
    }

    @Override
    public byte[] TPM_PCR10_Extend(byte[] anonymizedSessonID) {
        if (DrabeFenServerDebug.DBG_INSECURE) {
            log.info("");
        }
        try {
            if (pcrValue == null) {
                pcrValue = new byte[20];
            }
            // The new value is SHA-1(old register || session ID); for example, 20 zero bytes plus
            // a 16-byte ID gives a 36-byte input hashed back to 20 bytes. If SHA-1 is unavailable,
            // the register stays unchanged.
            byte[] sha1 = new byte[pcrValue.length + anonymizedSessonID.length];
            System.arraycopy(pcrValue, 0, sha1, 0, pcrValue.length);
            System.arraycopy(anonymizedSessonID, 0, sha1, pcrValue.length,
                    anonymizedSessonID.length);
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(sha1, 0, sha1.length);
            pcrValue = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            if (DrabeFenServerDebug.DBG) {
                log.severe("TPM_PCR10_Extend failed");
            }
        }
        return TPM_Extend();
    }

    /**
     * Parses the bytes from getTrustRootCertificateAcms and re-encodes the certificate; returns
     * null when there are no bytes or parsing fails.
     */
    public byte[] getTrustRootCertificate() {
        byte[] trustRootExternal = null;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("");
            byte[] trustRootBytes = storage.getTrustRootCertificateAcms();
            if (trustRootBytes != null) {
                Certificate certificate = factory
                        .generateCertificate(new ByteArrayInputStream(
                                trustRootBytes));
                trustRootExternal = certificate.getEncoded();
            }
        } catch (CertificateException e) {
            if (DrabeFenServerDebug.DBG) {
                log.severe("Can not generate the trustroot bytes for acms");
            }
        }
        return trustRootExternal;
    }

    @Override
    public byte[] getManufacturerCertificateForTrustRootAsDER(
            String trustRootHash) {
        if (DrabeFenServerDebug.DBG_INSECURE) {
            log.info("getManufacturerCertificateForTrustRootAsDER: trustRootHash="
                    + trustRootHash);
        }
        byte[] manufacturerBytes = null;

        try {
            // trustRootHash is only logged; the same stored certificate is returned for any hash,
            // and any exception from storage gives null.
            manufacturerBytes = storage.getManufacturerCertificate();
        } catch (Exception e) {
            if (DrabeFenServerDebug.DBG) {
                log.severe("Can not generate the manufacturer bytes");
            }
        }
        return manufacturerBytes;
    }

    @Override
    public byte[] TPM_QuoteSignature(byte[] quoteValue) {
        if (DrabeFenServerDebug.DBG_INSECURE) {
            log.info("TPM_QuoteSignature");
        }
        byte[] encryptedBytes = null;
        try {

            // The device key is PKCS#8 bytes decoded with the same RSA factory as the application
            // keys; null is returned if either is missing or any of the caught failures occurs.
            byte[] iDPrivKey = storage.getDevicePrivateKey();
            if (iDPrivKey != null && keyFactory != null) {
                PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(
                        iDPrivKey);
                PrivateKey privKey = keyFactory.generatePrivate(privateKeySpec);
                Signature instance = Signature.getInstance("");
                instance.initSign(privKey);
                instance.update(quoteValue);
                encryptedBytes = instance.sign();
            }
        } catch (NoSuchAlgorithmException e) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                log.log(Level.SEVERE, "TPM_QuoteSignature failed", e);
            } else if (DrabeFenServerDebug.DBG) {
                log.log(Level.SEVERE, "TPM_QuoteSignature failed: " + e);
            }
        } catch (SignatureException e) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                log.log(Level.SEVERE, "TPM_QuoteSignature failed", e);
            } else if (DrabeFenServerDebug.DBG) {
                log.log(Level.SEVERE, "TPM_QuoteSignature failed: " + e);
            }
        } catch (InvalidKeyException e) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                log.log(Level.SEVERE, "TPM_QuoteSignature failed", e);
            } else if (DrabeFenServerDebug.DBG) {
                log.log(Level.SEVERE, "TPM_QuoteSignature failed: " + e);
            }
        } catch (InvalidKeySpecException e) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                log.log(Level.SEVERE, "TPM_QuoteSignature failed", e);
            } else if (DrabeFenServerDebug.DBG) {
                log.log(Level.SEVERE, "TPM_QuoteSignature failed: " + e);
            }
        }
        return encryptedBytes;
    }

    @Override
    public void setLastNonce(byte[] nonce) {
        if (DrabeFenServerDebug.DBG_INSECURE) {
            log.info("setLastNonce: nonce=" + Arrays.toString(nonce));
        }
        // Keeps the caller's array reference, so later changes the caller makes to that array show
        // through getLastNonce.
        lastNonce = nonce;
    }

    public byte[] getLastNonce() {
        if (DrabeFenServerDebug.DBG_INSECURE) {
            log.info("getLastNonce: mLastNonce=" + Arrays.toString(lastNonce));
        }
        return lastNonce;
    }

    @Override
    public byte[] getDeviceCertificateAsDER(String trustRootHash) {
        if (DrabeFenServerDebug.DBG_INSECURE) {
            log.info("getDeviceCertificateAsDER: trustRootHash="
                    + trustRootHash);
        }
        byte[] deviceBytes = null;
        try {
            // As with the manufacturer certificate, the hash is ignored and any exception from
            // storage gives null.
            deviceBytes = storage.getDeviceCertificate();
        } catch (Exception e) {
            if (DrabeFenServerDebug.DBG) {
                log.severe("Can not generate the device bytes");
            }
        }
        return deviceBytes;
    }

    @Override
    public byte[] getApplicationPublicKey(String componentID) {
        if (DrabeFenServerDebug.DBG_INSECURE) {
            log.info("getApplicationPublicKey: componentID=" + componentID);
        }
        // Blocks until any key generation has finished, so a pair being generated is not missed.
        waitForKeys();

        // Returns the X.509 encoding only for "TerminalMode:UPnP-Server" and only if a key pair
        // exists; every other ID gets null.
        return !componentID.equals("TerminalMode:UPnP-Server")
                || keyPair == null ? null : keyPair.getPublic().getEncoded();
    }

    public byte[] getApplicationPrivateKey(String componentID) {
        if (DrabeFenServerDebug.DBG_INSECURE) {
            log.info("getApplicationPrivateKey: componentID=" + componentID);
        }
        waitForKeys();

        // Same rule as the public key getter, but returns the PKCS#8 encoding of the private key.
        return !componentID.equals("TerminalMode:UPnP-Server")
                || keyPair == null ? null : keyPair.getPrivate().getEncoded();
    }
}
