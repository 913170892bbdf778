/*
 * Runs on the background thread that ApplicationKeyStore.loadKeys starts. It generates a 2048-bit
 * RSA pair, hands it to the owner's storeKeys, and in a finally block calls
 * onKeyGenerationFinished, so threads blocked in waitForKeys are released even when generation
 * fails.
 */
package unnamed;

import android.content.Context;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;

class KeyPairGeneratorTask implements Runnable {
    final ApplicationKeyStore owner;
    final Context context;

    /**
     * The first parameter is the owning key store despite its name; the second is the Android
     * context used for file writes.
     */
    KeyPairGeneratorTask(ApplicationKeyStore context, Context applicationContext) {
        this.owner = context;
        this.context = applicationContext;
    }

    @Override
    public void run() {
        try {
            KeyPairGenerator keyGenerator = KeyPairGenerator
                    .getInstance("RSA");
            keyGenerator.initialize(2048);
            KeyPair keys = keyGenerator.genKeyPair();

            if (DrabeFenServerDebug.DBG) {
                ApplicationKeyStore.log
                        .info("UPnP application key generated");
            }

            // storeKeys is synchronized, so this waits until the owner's loadKeys has released the
            // monitor.
            owner.storeKeys(context, keys);
        } catch (NoSuchAlgorithmException e) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                ApplicationKeyStore.log.log(Level.SEVERE,
                        "Failed to generate UPnP keys", e);
            } else if (DrabeFenServerDebug.DBG) {
                ApplicationKeyStore.log.log(Level.SEVERE,
                        "Failed to generate UPnP keys: " + e);
            }
        } finally {
            // Without this call keyThread would stay non-null after a failure, and the key getters
            // would wait forever.
            owner.onKeyGenerationFinished();
        }
    }
}
