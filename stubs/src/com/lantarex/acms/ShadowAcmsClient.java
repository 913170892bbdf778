// Stand-in for the natives of com.lantarex.acms.AcmsClient (libvncacmssdk / libvncacmsjni), the
// ACMS certificate client. Each client object keeps its callback bridge, a non-zero nativeHandle
// until reset, the licences, settings and blacklists it was given. Chains are checked locally:
// each certificate must parse as X.509 (else error 22), be within its validity dates (else 21)
// and be signed by the next one in the chain, the last by itself (else 23).
// What only the ACMS server can answer (revocation status, retrieval of app and developer chains)
// is answered from what a test publishes as that server's content (publish): its URL, its signed
// revocation list and the chains it has issued. The answers are worked out from those: a chain
// on the list is revoked (status 1, retrieval error 19), one the server issued a newer leaf for is
// replaced (3), one it never issued is unknown (2), else valid (0); the list's update window, in
// hours, is the query period and both grace periods. A list not signed by the chain answers 27.
// Until something is published at the app's OCSPServer URL, every such call answers error 3,
// "nobody answers at the provided URL": nothing is reported valid without a server.
package com.lantarex.acms;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    private static final int NO_CERTIFICATE = 18;
    private static final int REVOKED = 19;
    private static final int BAD_RESPONSE_SIGNATURE = 27;
    private static final int STATUS_VALID = 0;
    private static final int STATUS_REVOKED = 1;
    private static final int STATUS_UNKNOWN = 2;
    private static final int STATUS_REPLACED = 3;
    private static final Pattern APP_IDENTIFIER = Pattern.compile("<appIdentifier>\\s*([^<]*?)\\s*</appIdentifier>");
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
    private volatile String serverUrl;
    private volatile X509CRL revocationList;
    private final List<List<X509Certificate>> issuedChains = new ArrayList<>();

    /** The content of the ACMS server at url: its revocation list and the chains it issued. */
    public synchronized void publish(String url, X509CRL list, List<X509Certificate>... chains) {
        issuedChains.clear();
        for (List<X509Certificate> chain : chains) {
            issuedChains.add(new ArrayList<>(chain));
        }
        revocationList = list;
        serverUrl = url;
    }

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

    /** Validation of a stored developer chain: kept, then checked locally like addApplication. */
    @Implementation
    protected void a(String name, List list) throws AcmsException {
        blackLists.put(name, new ArrayList(list));
        int error = checkChain(list);
        if (error != OK) {
            throw new AcmsException(error);
        }
    }

    /** Revocation check: local checks, then the server's answer, reported later. */
    @Implementation
    protected void a(List chain, int queryId) {
        final List copy = new ArrayList(chain);
        final CallbackBridge target = bridge;
        new Thread(() -> {
            int error = checkChain(copy);
            if (error == OK && !serving()) {
                error = NO_ANSWER;
            }
            if (error != OK) {
                target.forwardEvent(queryId, error, 0, 0L, 0L, 0L);
                return;
            }
            List<X509Certificate> certs = parse(copy);
            X509CRL list = revocationList;
            if (!signedByChain(list, certs)) {
                target.forwardEvent(queryId, BAD_RESPONSE_SIGNATURE, 0, 0L, 0L, 0L);
                return;
            }
            List<X509Certificate> issued = issuedChain(identity(certs.get(0)));
            int status = STATUS_VALID;
            if (isRevoked(list, certs)) {
                status = STATUS_REVOKED;
            } else if (issued == null) {
                status = STATUS_UNKNOWN;
            } else if (!issued.get(0).equals(certs.get(0))) {
                status = STATUS_REPLACED;
            }
            long hours = list.getNextUpdate() == null ? 0L
                    : (list.getNextUpdate().getTime() - list.getThisUpdate().getTime()) / 3600000L;
            target.forwardEvent(queryId, OK, status, hours, hours, hours);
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
        new Thread(() -> {
            Vector encoded = new Vector();
            int error = retrieve(appId, encoded);
            target.forwardCertificatesWithTag(null, appId, error, encoded);
        }, "acms-app-" + appId).start();
    }

    /** Retrieval of a developer chain from the server, reported later. */
    @Implementation
    protected void b(String deviceId, String name) {
        final CallbackBridge target = bridge;
        new Thread(() -> {
            Vector encoded = new Vector();
            int error = retrieve(name, encoded);
            target.forwardCertificates(name, error, encoded);
        }, "acms-dev-" + name).start();
    }

    private boolean serving() {
        String url = serverUrl;
        return url != null && url.equals(settings.get("OCSPServer"));
    }

    /** The issued chain for the identity, checked and looked up on the list; its DER into encoded. */
    private int retrieve(String identity, List encoded) {
        if (!serving()) {
            return NO_ANSWER;
        }
        List<X509Certificate> chain = issuedChain(identity);
        if (chain == null) {
            return NO_CERTIFICATE;
        }
        int error = checkChain(chain);
        if (error != OK) {
            return error;
        }
        if (!signedByChain(revocationList, chain)) {
            return BAD_RESPONSE_SIGNATURE;
        }
        if (isRevoked(revocationList, chain)) {
            return REVOKED;
        }
        try {
            for (X509Certificate cert : chain) {
                encoded.add(cert.getEncoded());
            }
        } catch (Exception e) {
            return INVALID_FORMAT;
        }
        return OK;
    }

    private synchronized List<X509Certificate> issuedChain(String identity) {
        for (List<X509Certificate> chain : issuedChains) {
            if (identity != null && identity.equals(identity(chain.get(0)))) {
                return chain;
            }
        }
        return null;
    }

    /** An application leaf is known by its XML appIdentifier, a developer leaf by its fingerprint. */
    private String identity(X509Certificate leaf) {
        try {
            byte[] xml = realClient.encodeCertificate(leaf);
            if (xml != null) {
                Matcher m = APP_IDENTIFIER.matcher(new String(xml, "UTF-8"));
                if (m.find()) {
                    return m.group(1);
                }
            }
            return realClient.getCertificateFingerprint(leaf);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean signedByChain(X509CRL list, List<X509Certificate> chain) {
        if (list == null) {
            return false;
        }
        for (X509Certificate cert : chain) {
            try {
                if (cert.getSubjectX500Principal().equals(list.getIssuerX500Principal())) {
                    list.verify(cert.getPublicKey());
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    private static boolean isRevoked(X509CRL list, List<X509Certificate> chain) {
        for (X509Certificate cert : chain) {
            if (list.isRevoked(cert)) {
                return true;
            }
        }
        return false;
    }

    private static List<X509Certificate> parse(List chain) {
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
            return null;
        }
        return certs;
    }

    private static int checkChain(List chain) {
        List<X509Certificate> certs = parse(chain);
        if (certs == null) {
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
