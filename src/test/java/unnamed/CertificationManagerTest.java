package unnamed;

import static org.junit.Assert.assertNull;

import com.drabefen.android.commonapi.ICertificationListener;
import com.drabefen.android.commonapi.ICertificationManager;
import com.drabefen.android.commonapi.ICommonAPIService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertificationManagerTest {
    @Test
    public void packageWithoutCertificateHasNoCertificationToReport() throws Exception {
        CommonApiHosts.commonApiBehindLicenceGate();
        ICommonAPIService api = CommonApiHosts.bindAsClient();
        ICertificationManager certification = api.getCertificationManager(CommonApiHosts.CLIENT,
                new ICertificationListener.Stub() {
                    @Override
                    public void onCertificationStatusChanged() {
                    }
                });

        assertNull(certification.getApplicationCertificationStatus());
        assertNull(certification.getApplicationCertifyingEntities());
        assertNull(certification.getApplicationCertificationInformation("CCC"));
    }
}
