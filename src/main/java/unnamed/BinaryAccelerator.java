/*
 * Runs a challenge-response handshake with the remote control service to turn on binary
 * acceleration. performHandshake sends a version bundle and reads back a session version, a
 * challenge and key-check bytes. It hashes the buildHandshakeData output followed by the challenge
 * with SHA-256, encrypts that digest with the RSA key from decodeKey, and sends the result back,
 * expecting an "ok" flag. A null first reply ends the handshake quietly, while I/O and crypto
 * failures, including a failed key check, become IllegalStateException.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.crypto.Cipher;

class BinaryAccelerator {
    private static final Logger log = Logger.getLogger("com.lantarex.serversdk");

    // Obfuscated PKCS#8-encoded RSA private key
    private static final byte[] encodedKeyBlob = new byte[] {
        // placeholder
    };

    /**
     * The returned key is always built from the embedded blob; encodedKey is only compared, as
     * lowercase hex via toHex, against a fixed string, and a mismatch throws
     * GeneralSecurityException before the blob is parsed.
     */
    static PrivateKey decodeKey(byte[] encodedKey) throws GeneralSecurityException {
        // Works on a copy so the static array keeps its stored form; adjusting it in place would
        // shift the bytes again on every later call.
        byte[] unobfuscatedKeyBlob = (byte[]) encodedKeyBlob.clone();

        // Each byte is offset by 1, 3, 5, 7 or 9 in turn
        int skip = 1;
        // Example: indices 0 to 5 are reduced by 1, 3, 5, 7, 9, 1. Byte subtraction wraps, so 0x01
        // minus 3 becomes 0xFE.
        for (int i = 0; i < unobfuscatedKeyBlob.length; ++i) {
            unobfuscatedKeyBlob[i] -= skip;
            if (skip == 9) {
                skip = 1;
            } else {
                skip += 2;
            }
        }

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");

        // toHex yields two lowercase digits per byte, so the check is case-sensitive and also
        // requires the exact length.
        if (!toHex(encodedKey).equals(
                    "28b60a2e41a4bee42a96a81c73fb104e5914781e71a5326" +
                    "d322cf61d65aa860e")) {
            throw new GeneralSecurityException();
        }

        PKCS8EncodedKeySpec encodedKeySpec =
                new PKCS8EncodedKeySpec(unobfuscatedKeyBlob);
        return keyFactory.generatePrivate(encodedKeySpec);
    }

    /**
     * Both service calls use the same action name; the first carries only "v", and the second
     * carries only the encrypted "response".
     */
    static void performHandshake(Context context, RemoteControlClient service) throws RemoteControlException {
        try {
            Bundle hello = new Bundle();
            final int version = 1;
            hello.putInt("v", version);
            Bundle response =
                service.callService("com.lantarex.binaryAccelerationRequest", hello);
            // A null reply means the service does not handle this request, so the handshake stops
            // without acceleration and without an error.
            if (response == null) {
                log.info("RemoteControlService does not recognise binary acceleration request.");
                return;
            }

            // Bundle.getInt returns 0 when "v" is absent, so a reply without a version hashes with
            // session version 0.
            int sessionVersion = response.getInt("v");
            log.info("Binary acceleration session version is v" +
                       sessionVersion);

            byte[] challenge = response.getByteArray("challenge");

            // The order matters: handshake data first, then the challenge, so the receiver must
            // hash the same bytes in the same order to get a matching digest.
            MessageDigest shaDigest = MessageDigest.getInstance("SHA-256");
            shaDigest.update(buildHandshakeData(context, sessionVersion));
            shaDigest.update(challenge);
            byte[] toEncrypt = shaDigest.digest();

            // OAEP with SHA-256 wraps the 32-byte digest, which fits well within the padding limit
            // of a normal RSA key size.
            Cipher rsaCiphier = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");

            PrivateKey privateKey = decodeKey(response.getByteArray("key"));
            rsaCiphier.init(Cipher.ENCRYPT_MODE, privateKey);

            byte[] toSend =
                rsaCiphier.doFinal(toEncrypt);

            Bundle ack = new Bundle();
            ack.putByteArray("response", toSend);
            Bundle enableResponse =
                service.callService("com.lantarex.binaryAccelerationRequest", ack);

            // Bundle.getBoolean defaults to false, so a reply without "ok" is treated as a
            // refusal.
            if (enableResponse.getBoolean("ok")) {
                log.info("Binary acceleration enabled");
            }
            else {
                throw new IllegalStateException();
            }
        }
        catch (IOException e) {
            // Neither failure is reported as RemoteControlException; both leave as an unchecked
            // exception without the cause attached.
            throw new IllegalStateException();
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException();
        }
    }

    /**
     * Builds the bytes hashed with the challenge: uid, a fixed label, session version, package
     * count, then each package's length and name. ByteArrayOutputStream.write(int) keeps only the
     * low 8 bits, so uid 10123 (0x278B) is written as the single byte 0x8B, and counts or lengths
     * above 255 wrap too.
     */
    static byte[] buildHandshakeData(Context context, int sessionVersion) throws IOException {
        int uid = context.getApplicationInfo().uid;
        ByteArrayOutputStream handshakeData = new ByteArrayOutputStream();

        handshakeData.write(uid);
        String version = "LantaRex Binary Acceleration";
        // getBytes uses the platform default charset, so both ends must agree on that encoding for
        // the digest to match.
        handshakeData.write(version.getBytes());
        handshakeData.write(sessionVersion);
        List<String> packageNames = Arrays.asList(
                context.getPackageManager().getPackagesForUid(uid));
        // Sorting makes the digest independent of the order in which the package manager lists the
        // packages sharing this uid.
        Collections.sort(packageNames);
        handshakeData.write(packageNames.size());
        for (String packageName : packageNames) {
            handshakeData.write(packageName.length());
            handshakeData.write(packageName.getBytes());
        }
        return handshakeData.toByteArray();
    }

    /**
     * Masking with 0xff keeps negative bytes from sign-extending, so {0x0A, -1} becomes "0aff"
     * rather than a longer form.
     */
    static String toHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hexString.append(String.format("%02x", b & 0xff));
        }
        return hexString.toString();
    }

}
