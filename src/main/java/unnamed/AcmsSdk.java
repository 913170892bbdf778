/*
 * Defines the abstract client that manages certificates per application. It covers adding,
 * removing, deleting, renaming and tagging applications; encoding, identifying and fingerprinting
 * X.509 certificates; blacklisting a chain; starting a revocation check; and resetting. Every
 * operation except reset reports failure as an AcmsException carrying a numeric code.
 */
package unnamed;

import java.security.cert.X509Certificate;
import java.util.List;

public abstract class AcmsSdk {

  public abstract void addApplication(List certChain, String appName, String originalIdentifier) throws AcmsException;

  public abstract void removeApplication(String appName) throws AcmsException;

  public abstract void deleteApplication(String appName) throws AcmsException;

  public abstract void renameApplication(String certId, String appName) throws AcmsException;

  public abstract void setAppIdentifier(String appName, String originalIdentifier) throws AcmsException;

  public abstract byte[] getCertificateBytes(String certId) throws AcmsException;

  public abstract byte[] encodeCertificate(X509Certificate certificate) throws AcmsException;

  public abstract String getCertificateId(X509Certificate certificate) throws AcmsException;

  public abstract String getCertificateFingerprint(X509Certificate certificate) throws AcmsException;

  /**
   * DeveloperCertificate passes as status the value that addPendingQuery returned for it.
   */
  public abstract void checkCertificates(List certificates, int status) throws AcmsException;

  public abstract void setBlackList(String rootCertId, List certChain) throws AcmsException;

  public abstract void revokeCertificate(String certId) throws AcmsException;

  public abstract void reset();
}
