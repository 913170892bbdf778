/*
 * Each forward method hands its values unchanged to one AcmsCallback2 method, except that the two
 * certificate forwards first turn lists of encoded bytes into X509Certificate objects.
 */
package com.lantarex.acms;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Vector;

import unnamed.AcmsCallback2;

/**
 * Passes native events on to the AcmsCallback2 given at construction; that callback is not
 * null-checked.
 */
public class CallbackBridge {
    private AcmsCallback2 callback;

    public CallbackBridge(AcmsCallback2 acmsCallback) {
        this.callback = acmsCallback;
    }

    public void forwardEvent(int i, int i2, int i3, long j, long j2, long j3) {
        this.callback.onCertificateStatus(i, i2, i3, j, j2, j3);
    }

    public void forwardMessage(int i, String str) {
        this.callback.onError(i, str);
    }

    public void forwardCertificates(String str, int i, List list) {
        // Because of convertCertificates, the callback may receive null instead of a list.
        this.callback.onApplicationUpdate(str, i, convertCertificates(list));
    }

    public void forwardCertificatesWithTag(String str, String str2, int i, List list) {
        this.callback.onServerUpdate(str, str2, i, convertCertificates(list));
    }

    /**
     * Each element must be a byte array holding one encoded certificate. A null list gives an
     * empty Vector, but any parse or cast failure returns null, which drops the whole batch.
     */
    public List convertCertificates(List list) {
        Vector vector = new Vector();
        if (list == null) {
            return vector;
        }
        try {
            // One X.509 factory is reused for every element.
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < list.size(); i++) {
                vector.add((X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream((byte[]) list.get(i))));
            }
            return vector;
        } catch (Exception unused) {
            return null;
        }
    }
}
