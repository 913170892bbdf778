/*
 * Wraps an AcmsManager and forwards each call to it, often under a different name: setEnabled
 * calls setPortraitForbidden, setRevocationChecking calls setDeveloperMode and setStrictMode calls
 * setNetworkAllowed. The first constructor passes a fixed identifier where the second takes caId.
 * initialize registers apps with a null first argument and true, then checks certificates with
 * true. shutdown destroys the delegate.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public class CertificateAuthority {

    private AcmsManager delegate;

    public CertificateAuthority(Context context, Repository store, Callback callback, String termId, String iuid, List allowed) throws AcmsException {
        delegate = new AcmsManager(context, store, callback, termId, iuid, allowed, "ACMS CA");
    }

    public CertificateAuthority(Context context, Repository store, Callback callback, String termId, String iuid, List allowed, String caId) throws AcmsException {
        delegate = new AcmsManager(context, store, callback, termId, iuid, allowed, caId);
    }

    public void initialize() throws AcmsException {
        delegate.registerApps(null, true);
        delegate.checkCertificates(true);
    }

    public void setEnabled(boolean enabled) {
        delegate.setPortraitForbidden(enabled);
    }

    public byte[] getCertificate(String packageName) throws AcmsException {
        return delegate.getRemoteCertificate(packageName);
    }

    public AppProfile getKeyPair(String packageName) throws AcmsException {
        return delegate.getApplication(packageName);
    }

    public List listCertificates() throws AcmsException {
        return delegate.getApplications();
    }

    /**
     * Runs the same certificate check as initialize, with the given flag in place of true.
     */
    public void setAutoRenew(boolean signXml) throws AcmsException {
        delegate.checkCertificates(signXml);
    }

    public void shutdown() {
        delegate.destroy();
    }

    public void setRevocationChecking(boolean developerMode) throws AcmsException {
        delegate.setDeveloperMode(developerMode);
    }

    public void setStrictMode(boolean networkAllowed) throws AcmsException {
        delegate.setNetworkAllowed(networkAllowed);
    }
}
