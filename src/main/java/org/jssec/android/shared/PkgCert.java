package org.jssec.android.shared;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks a package's signing certificate against an expected SHA-256 hash (JSSEC Secure Coding
 * Guide helper).
 */
public class PkgCert {

    public static boolean test(Context ctx, String pkgname, String correctHash) {
        if (correctHash == null) return false;
        correctHash = correctHash.replaceAll(" ", "");
        return correctHash.equals(hash(ctx, pkgname));
    }

    /**
     * @return the upper-case hex SHA-256 of the package's only signing certificate, or null
     */
    public static String hash(Context ctx, String pkgname) {
        if (pkgname == null) return null;
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pkginfo = pm.getPackageInfo(pkgname, PackageManager.GET_SIGNATURES);
            // A package with several signers is not accepted.
            if (pkginfo.signatures == null || pkginfo.signatures.length != 1) return null;
            byte[] cert = pkginfo.signatures[0].toByteArray();
            byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(cert);
            StringBuilder sb = new StringBuilder(sha256.length * 2);
            for (byte b : sha256) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (NameNotFoundException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
