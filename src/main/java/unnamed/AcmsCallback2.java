/*
 * Declares the four callbacks a client receives: certificate status with timing values in seconds,
 * error codes with a message, and application or server updates that carry a status and a
 * certificate chain.
 */
package unnamed;

import java.util.List;

/**
 * Callbacks handed to the ACMS SDK when it is created.
 */
public interface AcmsCallback2 {

  public void onCertificateStatus(int appId, int serverId,
                                  int certStatus,
                                  long gracePeriodInSeconds,
                                  long timeUntilSyncInSeconds,
                                  long timeUntilQueryInSeconds);

  public void onError(int errorCode, String message);

  void onApplicationUpdate(String name, int status, List certChain);

  void onServerUpdate(String appName, String appId, int status, List certChain);
}
