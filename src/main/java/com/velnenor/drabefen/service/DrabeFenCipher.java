package com.velnenor.drabefen.service;

import android.content.Context;

import javax.crypto.spec.SecretKeySpec;

/**
 * Licence decryption for LicenseLoader. The encrypted licence and its format are not part of this tree, so
 * there is nothing to decrypt: decode3 answers null and the licence check fails, as it does without a key.
 */
public final class DrabeFenCipher {
    private DrabeFenCipher() {
    }

    public static byte[] decode3(SecretKeySpec key, Context context) {
        return null;
    }
}
