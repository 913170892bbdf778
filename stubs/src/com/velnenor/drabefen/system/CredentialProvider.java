// Stand-in for the credential provider of the system app com.velnenor.drabefen.system
// (content://com.velnenor.drabefen.system.credentialprovider), which hands the server its licence key and
// attestation certificates. That app and its keys are not ours: this stand-in is a licence server that
// refuses every request. Host registers it under the system app's package.
package com.velnenor.drabefen.system;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class CredentialProvider extends ContentProvider {
    public static final String AUTHORITY = "com.velnenor.drabefen.system.credentialprovider";

    @Override
    public boolean onCreate() {
        return true;
    }

    /** getKey, getAttestationCertificates: refused, no answer. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Log.w("CredentialProvider", "refused: " + method);
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
