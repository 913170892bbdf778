/*
 * Wraps a native certificate-management library. Each public native-backed method checks the
 * native handle and its arguments, throwing AcmsException with code 100 when the handle is zero or
 * code 5 for a rejected argument, then passes the call to an overloaded native method. The
 * constructor loads the libraries and registers a CallbackBridge so that native code can report
 * events back. Three certificate lookups run in Java alone: they pull a v3 extension out of an
 * X509Certificate and strip its DER wrapper.
 */
package com.lantarex.acms;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Logger;

import unnamed.AcmsCallback2;
import unnamed.AcmsException;
import unnamed.AcmsSdk;

public class AcmsClient extends AcmsSdk {
    private static final Logger log = Logger.getLogger("com.lantarex.acmssdk");
    /**
     * Decimal form of the device API level, for example "30" on level 30; addApplication and
     * setAppIdentifier send it to native code.
     */
    private static String sdkVersion = Integer.toString(Build.VERSION.SDK_INT);
    private long nativeHandle;

    private native void a(List list, String str, String str2, String str3);

    private native void a(List list, int i);

    private native String a(byte[] bArr, String str);

    private native String b(byte[] bArr, String str);

    private native void a(String str, byte[] bArr);

    private native void a(CallbackBridge callbackBridge);

    private native void b(String str, String str2);

    private native void a();

    private native void a(String str, String str2, String str3);

    private native void a(String str, List list);

    private native void a(String str, String str2);

    public AcmsClient(AcmsCallback2 acmsCallback) {
        AcmsLoader.loadLibraries();
        // The libraries must be loaded before this first native call, or the call would fail with
        // UnsatisfiedLinkError.
        a(new CallbackBridge(acmsCallback));
    }

    /**
     * Returns the index just past a DER length field that starts at i. A byte above 128 counts its
     * low seven bits as extra length bytes, so 0x82 at i gives i + 3, while 0x0A gives i + 1.
     */
    private int skipDerLength(byte[] bArr, int i) {
        int i2 = i + 1;
        int i3 = bArr[i] & 255;
        return i3 > 128 ? i2 + (i3 & 127) : i2;
    }

    /**
     * The position advances only in a local copy, so the caller gets the content start from
     * skipDerLength instead. Example: the bytes 0x82 0x01 0x2C build (0x01 << 8) + 0x2C = 300, and
     * a single 0x0A yields 10.
     */
    private int readDerLength(byte[] bArr, Integer num) {
        int intValue = num.intValue();
        Integer num2 = intValue + 1;
        int i = bArr[intValue] & 255;
        if (i > 128) {
            int i2 = i & 127;
            int i3 = 0;
            int i4 = 0;
            while (i3 < i2) {
                i4 = (i4 << 8) + (bArr[num2.intValue()] & 255);
                i3++;
                num2 = Integer.valueOf(num2.intValue() + 1);
            }
            return i4;
        }
        return i;
    }

    /**
     * Accepts only tag byte 4 at i, then copies the content out using the length that starts at i
     * + 1; for example, a 0x04 0x03 prefix yields the next three bytes.
     */
    private byte[] extractUtf8Value(byte[] bArr, int i) {
        if (bArr[i] != 4) {
            log.info("DER object is not a UTF8 string");
            return null;
        }
        int readDerLength = readDerLength(bArr, Integer.valueOf(i + 1));
        int skipDerLength = skipDerLength(bArr, i + 1);
        byte[] bArr2 = new byte[readDerLength];
        System.arraycopy(bArr, skipDerLength, bArr2, 0, readDerLength);
        return bArr2;
    }

    private byte[] getExtensionBytes(X509Certificate x509Certificate, String str) throws AcmsException {
        if (this.nativeHandle == 0) {
            throw new AcmsException(100);
        }
        if (x509Certificate == null) {
            throw new AcmsException(5);
        }
        if (!x509Certificate.getType().equals("X.509")) {
            throw new AcmsException(5);
        }
        // getExtensionValue returns the extension still wrapped in a DER OCTET STRING, and
        // extractUtf8Value removes that wrapper.
        byte[] extensionValue2 = x509Certificate.getExtensionValue(str);
        // A missing or empty extension is logged and reported as null rather than as an exception.
        if (extensionValue2 == null) {
            log.info("Given certificate does not contains v3 extension " + str);
            return null;
        } else if (extensionValue2.length == 0) {
            log.info("Given certificate contains empty(!) v3 extension " + str);
            return null;
        } else {
            return extractUtf8Value(extensionValue2, 0);
        }
    }

    private String getExtensionString(X509Certificate x509Certificate, String str) throws AcmsException {
        try {
            byte[] extensionBytes = getExtensionBytes(x509Certificate, str);
            if (extensionBytes != null) {
                // A null from getExtensionBytes, caused by a missing or empty extension or a wrong
                // tag, passes through as null.
                return new String(extensionBytes, "UTF-8");
            }
            return null;
        } catch (UnsupportedEncodingException unused) {
            log.severe("Platform doesn't support UTF-8!");
            return null;
        }
    }

    @Override // unnamed.AcmsSdk
    public void reset() {
        // Unlike the other native calls, reset runs without checking the handle.
        a();
    }

    @Override // unnamed.AcmsSdk
    public byte[] getCertificateBytes(String str) throws AcmsException {
        if (this.nativeHandle == 0) {
            throw new AcmsException(100);
        }
        // The native call receives a fixed 16-byte buffer, and the same array is returned
        // afterwards.
        byte[] bArr = new byte[16];
        a(str, bArr);
        return bArr;
    }

    @Override // unnamed.AcmsSdk
    public void checkCertificates(List list, int i) throws AcmsException {
        if (this.nativeHandle == 0) {
            throw new AcmsException(100);
        }
        if (list == null) {
            throw new AcmsException(5);
        }
        // An empty list is rejected with code 5, just like null.
        if (list.size() != 0) {
            a(list, i);
            return;
        }
        throw new AcmsException(5);
    }

    @Override // unnamed.AcmsSdk
    public void addApplication(List list, String str, String str2) throws AcmsException {
        if (this.nativeHandle == 0) {
            throw new AcmsException(100);
        }
        if (list != null && list.size() != 0) {
            a(list, str, str2, sdkVersion);
            return;
        }
        throw new AcmsException(5);
    }

    @Override // unnamed.AcmsSdk
    public void revokeCertificate(String str) throws AcmsException {
        if (this.nativeHandle == 0) {
            throw new AcmsException(100);
        }
        if (str == null) {
            throw new AcmsException(5);
        }
        // Passes a fixed first string and the caller's value to the same two-string native method
        // that removeApplication and deleteApplication call with their own fixed strings.
        a("OCSPServer", str);
    }

    @Override // unnamed.AcmsSdk
    public void removeApplication(String str) throws AcmsException {
        if (this.nativeHandle == 0) {
            throw new AcmsException(100);
        }
        if (str == null) {
            throw new AcmsException(5);
        }
        a("RootCertificate", str);
    }

    @Override // unnamed.AcmsSdk
    public void deleteApplication(String str) throws AcmsException {
        if (this.nativeHandle == 0) {
            throw new AcmsException(100);
        }
        if (str == null) {
            throw new AcmsException(5);
        }
        a("CommonName", str);
    }

    @Override // unnamed.AcmsSdk
    public void setBlackList(String str, List list) throws AcmsException {
        if (this.nativeHandle == 0) {
            throw new AcmsException(100);
        }
        if (list == null || list.size() == 0) {
            throw new AcmsException(5);
        }
        a(str, list);
    }

    @Override // unnamed.AcmsSdk
    public void setAppIdentifier(String str, String str2) throws AcmsException {
        if (this.nativeHandle == 0) {
            throw new AcmsException(100);
        }
        // No argument checks happen here, so null strings reach native code as they are.
        a(str, str2, sdkVersion);
    }

    @Override // unnamed.AcmsSdk
    public void renameApplication(String str, String str2) throws AcmsException {
        if (this.nativeHandle == 0) {
            throw new AcmsException(100);
        }
        b(str, str2);
    }

    @Override // unnamed.AcmsSdk
    public byte[] encodeCertificate(X509Certificate x509Certificate) throws AcmsException {
        // Returns the extension content as raw bytes, while getCertificateId and
        // getCertificateFingerprint decode theirs as UTF-8.
        return getExtensionBytes(x509Certificate, "1.3.6.1.4.1.41577.2.1");
    }

    @Override // unnamed.AcmsSdk
    public String getCertificateId(X509Certificate x509Certificate) throws AcmsException {
        return getExtensionString(x509Certificate, "1.3.6.1.4.1.41577.3.3");
    }

    @Override // unnamed.AcmsSdk
    public String getCertificateFingerprint(X509Certificate x509Certificate) throws AcmsException {
        return getExtensionString(x509Certificate, "1.3.6.1.4.1.41577.3.1");
    }
}
