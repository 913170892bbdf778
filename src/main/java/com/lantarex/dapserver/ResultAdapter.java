/*
 * Exposes a BitfieldMessage through two getters: getCode returns its pieceLength and getPayload
 * returns its hash.
 */
package com.lantarex.dapserver;

import unnamed.BitfieldMessage;

class ResultAdapter {
    private BitfieldMessage result;

    ResultAdapter(BitfieldMessage message) {
        result = message;
    }

    protected int getCode() {
        return result.pieceLength;
    }

    protected byte[] getPayload() {
        return result.hash;
    }
}
