// Stand-in for the natives of com.lantarex.acms.AcmsClient (libvncacmssdk / libvncacmsjni), the
// ACMS certificate client. Each client object keeps its callback bridge, a non-zero nativeHandle
// until reset, the licences, settings and blacklists it was given. Chains are checked locally:
// each certificate must parse as X.509 (else error 22), be within its validity dates (else 21)
// and be signed by the next one in the chain, the last by itself (else 23). What only the ACMS
// server can answer (revocation status, retrieval of app and developer certificates) is answered
// with error 3, "nobody answers at the provided URL": the stand-in has no server, so it never
// reports a certificate as valid.
package com.lantarex.acms;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AcmsException;

@DoNotInstrument
@Implements(AcmsClient.class)
public class ShadowAcmsClient {

    private static final int OK = 0;
    private static final int NO_ANSWER = 3;
    private static final int EXPIRED = 21;
    private static final int INVALID_FORMAT = 22;
    private static final int INVALID_SIGNATURE = 23;

    private static final AtomicLong nextHandle = new AtomicLong(1);

    @RealObject
    private AcmsClient realClient;

    private CallbackBridge bridge;
    private final List<String> licenses = new ArrayList<>();
    private final Map<String, String> settings = new HashMap<>();
    private final Map<String, List> blackLists = new HashMap<>();

    @Implementation
    protected void a(CallbackBridge callbackBridge) {
        bridge = callbackBridge;
        ReflectionHelpers.setField(realClient, "nativeHandle", nextHandle.getAndIncrement());
    }

    @Implementation
    protected void a() {
        licenses.clear();
        settings.clear();
        blackLists.clear();
        ReflectionHelpers.setField(realClient, "nativeHandle", 0L);
    }

    /** Keeps the licence text; the buffer is left as given. */
    @Implementation
    protected void a(String license, byte[] buffer) {
        licenses.add(license);
    }

    @Implementation
    protected void a(String key, String value) {
        settings.put(key, value);
    }

    @Implementation
    protected void a(String name, List list) {
        blackLists.put(name, new ArrayList(list));
    }

    /** Revocation check: local checks, then the server's answer, reported later. */
    @Implementation
    protected void a(List chain, int queryId) {
        final List copy = new ArrayList(chain);
        final CallbackBridge target = bridge;
        new Thread(() -> {
            int error = checkChain(copy);
            target.forwardEvent(queryId, error == OK ? NO_ANSWER : error, 0, 0L, 0L, 0L);
        }, "acms-check-" + queryId).start();
    }

    /** Validation of a stored application chain: local checks, failing with the error code. */
    @Implementation
    protected void a(List chain, String platform, String appId, String sdkVersion) throws AcmsException {
        int error = checkChain(chain);
        if (error != OK) {
            throw new AcmsException(error);
        }
    }

    /** Retrieval of an application chain from the server, reported later. */
    @Implementation
    protected void a(String platform, String appId, String sdkVersion) {
        final CallbackBridge target = bridge;
        new Thread(() -> target.forwardCertificatesWithTag(null, appId, NO_ANSWER, new Vector()),
                "acms-app-" + appId).start();
    }

    /** Retrieval of a developer chain from the server, reported later. */
    @Implementation
    protected void b(String deviceId, String name) {
        final CallbackBridge target = bridge;
        new Thread(() -> target.forwardCertificates(name, NO_ANSWER, new Vector()), "acms-dev-" + name).start();
    }

    private static int checkChain(List chain) {
        List<X509Certificate> certs = new ArrayList<>();
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (Object item : chain) {
                if (item instanceof X509Certificate) {
                    certs.add((X509Certificate) item);
                } else {
                    certs.add((X509Certificate) factory.generateCertificate(
                            new ByteArrayInputStream((byte[]) item)));
                }
            }
        } catch (Exception e) {
            return INVALID_FORMAT;
        }
        for (int i = 0; i < certs.size(); i++) {
            X509Certificate cert = certs.get(i);
            X509Certificate issuer = certs.get(Math.min(i + 1, certs.size() - 1));
            try {
                cert.checkValidity();
            } catch (Exception e) {
                return EXPIRED;
            }
            try {
                cert.verify(issuer.getPublicKey());
            } catch (Exception e) {
                return INVALID_SIGNATURE;
            }
        }
        return OK;
    }
}
