/*
 * Obtains an AcmsSdk client from AcmsLoader and hands it the given callbacks.
 */
package unnamed;

import com.lantarex.acms.AcmsLoader;

public class AcmsSdkFactory {
    public static AcmsSdk create(AcmsCallback2 callback2) throws AcmsException {
        return AcmsLoader.createClient(callback2);
    }
}
