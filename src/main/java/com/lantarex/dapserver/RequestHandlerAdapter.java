/*
 * Adapts a CryptoProvider for DapServer's native side. Random bytes and encryption pass straight
 * through. handleRequest casts its key to BitField and rewraps the second element of the decrypt
 * result as a ResultAdapter.
 */
package com.lantarex.dapserver;

import android.util.Pair;

import unnamed.BitField;
import unnamed.BitfieldMessage;
import unnamed.CryptoException;
import unnamed.CryptoProvider;

class RequestHandlerAdapter {
    private CryptoProvider handler;

    RequestHandlerAdapter(CryptoProvider cb) {
        handler = cb;
    }

    protected byte[] fetchBlock(int length) throws CryptoException {
        return handler.randomBytes(length);
    }

    protected Pair handleRequest(byte[] input, Object value) throws CryptoException {
        Pair result = handler.decrypt(input, (BitField) value);
        // A null result from decrypt is returned as null. Otherwise the first element is kept, and
        // the second must be a BitfieldMessage or the cast throws ClassCastException.
        if (result != null) {
            return Pair.create(result.first, new ResultAdapter((BitfieldMessage) result.second));
        }
        return null;
    }

    protected byte[] transformBlock(int flags, byte[] data) throws CryptoException {
        return handler.encrypt(flags, data);
    }
}
