/*
 * Turns native connection events into ConnectionCallback calls. Request data is packed into a
 * CertificateBundle that also carries the owning DapServer. notifyRequest includes the session id
 * in the bundle, while notifyRequestWithCode builds the bundle without one and passes the code
 * separately.
 */
package com.lantarex.dapserver;

import unnamed.CertificateBundle;
import unnamed.ConnectionCallback;

class CallbackBridge {
    private ConnectionCallback callbacks;
    /**
     * DapServer passes itself here from inside its own constructor, before its native setup call.
     */
    private DapServer owner;

    CallbackBridge(ConnectionCallback cb, DapServer dapServer) {
        callbacks = cb;
        owner = dapServer;
    }

    void notifyRequest(long sessionId, byte[] firstBytes, byte[] secondBytes, String firstText,
                       String secondText, String[] values) {
        CertificateBundle bundle = new CertificateBundle(owner, sessionId, firstBytes, secondBytes,
                firstText, secondText, values);
        callbacks.onConnected(bundle);
    }

    void notifyRequestWithCode(byte[] firstBytes, byte[] secondBytes, String firstText,
                               String secondText, String[] values, int code) {
        CertificateBundle bundle = new CertificateBundle(owner, firstBytes, secondBytes,
                firstText, secondText, values);
        callbacks.onConnectedWithCode(bundle, code);
    }

    void notifyCode(int code) {
        callbacks.onStatus(code);
    }

    void notifyMessage(String first, int code, String second) {
        callbacks.onFailure(first, code, second);
    }
}
