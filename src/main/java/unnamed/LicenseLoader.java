/*
 * Loads server licenses by fetching an encrypted key from CredentialClient and decrypting it with
 * Blowfish under a fixed password. The first 16 bytes of the result become an AES key for decode3,
 * and the decoded bytes are read as UTF-8 text and added to the result as a Pair with a null first
 * element. Any failure is logged and adds nothing, so the returned Vector can be empty.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;

import com.velnenor.drabefen.service.DrabeFenCipher;
import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LicenseLoader {

    private static final Logger log = Logger.getLogger(LicenseLoader.class
            .toString());

    public static Vector loadServerLicenses(Context context) {
        if (DrabeFenServerDebug.DBG_INSECURE) {
            log.info("loadServerLicenses");
        }

        Vector licences = new Vector();
        decodeLicenses(context, licences);

        return licences;
    }

    private static void decodeLicenses(Context context, Vector licences) {
        byte[] license = null;
        byte[] key = null;
        // A null result means the credential provider gave no key, and the else branch below logs
        // it.
        byte[] encrptfileKey = new CredentialClient()
                .requestLicenseKey(context);
        if (encrptfileKey != null) {
            String password = "hogehoge";
            key = decryptBlowfish(password, encrptfileKey);

            if (null != key) {
                // Arrays.copyOf truncates longer keys, so a 24-byte key yields its first 16 bytes
                // as the AES key.
                byte[] aes = Arrays.copyOf(key, 16);
                SecretKeySpec aesKey = new SecretKeySpec(aes, "AES");
                license = DrabeFenCipher.decode3(aesKey, context);
                StringBuilder outlicenceBuilder = new StringBuilder();
                try {
                    if (null == license) {
                        // Throwing here sends a failed decode into the same catch as other runtime
                        // failures, so it is logged and no license is added.
                        throw new RuntimeException("License decoding failed!");
                    }

                    outlicenceBuilder.append(new String(license, 0,
                            license.length, "UTF-8"));
                    licences.add(new Pair(null, outlicenceBuilder.toString()));
                } catch (UnsupportedEncodingException e1) {
                    if (DrabeFenServerDebug.DBG) {
                        log.severe("StringBuilder append failed.");
                    }
                } catch (RuntimeException ex) {
                    if (DrabeFenServerDebug.DBG_INSECURE) {
                        log.severe(ex.toString());
                    } else if (DrabeFenServerDebug.DBG) {
                        log.severe(ex.getClass().getSimpleName());
                    }
                } finally {

                    // clear out 1 or more arrays of sensitive data
                    Random generator = new Random();
                    // The AES copy and the decoded license bytes are overwritten with random bytes
                    // after use, whether decoding succeeded or not.
                    generator.nextBytes(aes);
                    if (null != license) {
                        generator.nextBytes(license);
                    }
                    // A new char array holds only zero characters, so every builder position is
                    // set to the NUL character whatever index the random call picks.
                    char[] characters = new char[10];
                    for (int i = 0; i < outlicenceBuilder.length(); i++) {
                        outlicenceBuilder.setCharAt(i,
                                characters[generator.nextInt(10)]);
                    }
                    // hint to the jvm to clear up memory
                    Runtime.getRuntime().gc();
                }
            }
        } else {
            // Logged whatever the debug flags are set to.
            log.severe("Licence refused: the credential provider gave no licence key");
        }
    }

    private static byte[] decryptBlowfish(String password, byte[] data) {
        // The password's UTF-8 bytes are used directly as the Blowfish key; the default mode and
        // padding of the provider apply, and any exception gives null, which skips license
        // decoding in the caller.
        byte[] raw = password.getBytes(Charset.forName("UTF-8"));
        byte[] decodedByte = null;
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "Blowfish");
        try {
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            decodedByte = cipher.doFinal(data);
        } catch (Exception e) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                log.severe("decrypt failed");
            }
        }
        return decodedByte;
    }

}
