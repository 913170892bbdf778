package unnamed;

import android.content.pm.PackageInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

/**
 * Tool for creating an PackageInfo's AppID, as it is specified in DrabeFen's ACMS.
 *
 */
public class AcmsAppId
{
    private final static Logger LOG = Logger.getLogger("com.lantarex.acmssdk");

    /**
     * Return the AppID for the PackageInfo's app.
     * @param packageInfo The app's details
     * @return The app's AppID, or null if not signed or on failure
     */
    public static String getAppId(PackageInfo packageInfo) {
        File packageFile = new File(packageInfo.applicationInfo.sourceDir);

        try {
            String appId = computeAppId(
                    packageInfo.packageName,
                    packageInfo.versionCode,
                    packageFile);
            LOG.info("ACMS AppID for " + packageInfo.packageName
                    + " version " + packageInfo.versionCode + " is " + appId);
            return appId;
        } catch (NoSignatureException e) {
            LOG.severe("APK does not appear to be signed");
        } catch (Throwable e) {
            LOG.severe("Failed to generate app ID");
        }
        return null;
    }

    /**
     * Compute the application's ID.
     * An exception is thrown if the APK is not signed.
     */
    private static String computeAppId(String packageName, long versionCode, File packageFile)
            throws IOException, NoSuchAlgorithmException, NoSignatureException
    {
        // The digest input is a chain of length-prefixed fields, so the order of every update
        // below is part of the AppID. Reordering, adding or dropping any step changes the ID for
        // every app.
        MessageDigest md = MessageDigest.getInstance("SHA-256");

        // Start generating SHA-256 from package name and version code
        updateDigestString(packageName, md);
        // The version code is hashed as 8 big-endian bytes with no length prefix, so an int code
        // of 1 feeds 00 00 00 00 00 00 00 01.
        md.update(longToBytes(versionCode));

        // On any exception after this point the method exits without reaching close() below, so
        // the JarFile stays open.
        JarFile zipFile = new JarFile(packageFile);
        // Add to the SHA-256 the string "startManifestMain", the key/value pairs from the
        // ManifestMain section of the MANIFEST.MF file, and the string "endManifestMain"
        updateDigestString("startManifestMain", md);
        // getManifest() returns null when the APK has no MANIFEST.MF, and the resulting exception
        // ends up as a null AppID in getAppId.
        Attributes mainAttributes = zipFile.getManifest().getMainAttributes();
        updateDigestAttributes(mainAttributes, md);
        updateDigestString("endManifestMain", md);

        ArrayList<JarEntry> entries = new ArrayList<JarEntry>();
        Enumeration<JarEntry> zipEntries = zipFile.entries();
        while (zipEntries.hasMoreElements()) {
            entries.add(zipEntries.nextElement());
        }
        // Entries are sorted by name so that the hash does not depend on the order of the zip's
        // central directory.
        Collections.sort(entries, ENTRY_ORDER);
        for (JarEntry entry : entries) {
            // META-INF files and the bundled certificate are excluded, so adding the certificate
            // or re-signing the APK leaves the AppID unchanged.
            if (entry.getName().equals("assets/self-signed.ccc.crt")
                    || entry.getName().startsWith("META-INF/")) {
                continue;
            }
            updateDigestString("startFile", md);
            updateDigestString(entry.getName(), md);
            // An entry with no "-Digest" attribute in the manifest counts as unsigned. One such
            // entry aborts the whole AppID with NoSignatureException.
            boolean signed = updateDigestAttributes(entry.getAttributes(), md);
            if (!signed) {
                throw new NoSignatureException(entry.getName());
            }
            updateDigestString("endFile", md);
        }

        zipFile.close();

        // The 32-byte SHA-256 result is encoded as 43 characters with no padding.
        return encodeBase64(md.digest());
    }

    /**
     * This is the URL-safe alphabet, with '-' and '_' in place of '+' and '/'.
     */
    private static final int[] BASE64_ALPHABET =
            { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
                'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
                'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p',
                'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', '_'};

    /**
     * Encodes unpadded Base64. Each group of 3 bytes yields 4 characters, and a final group of 1
     * or 2 bytes yields 2 or 3 characters. An empty input gives an empty string.
     */
    private static String encodeBase64(byte[] data)
    {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < data.length; i += 3) {
            int buffer = (data[i] & 0xff) << 16;
            // left counts the characters this group emits: 2 for one byte, plus one for each extra
            // byte present.
            int left = 2;
            if (i + 1 < data.length) {
                buffer |= (data[i + 1] & 0xff) << 8;
                ++left;
            }
            if (i + 2 < data.length) {
                buffer |= (data[i + 2] & 0xff);
                ++left;
            }
            for (int j = 0; j < 4; ++j) {
                if (left > 0) {
                    // Takes 6-bit groups starting from the top of the 24-bit buffer. For j=0 that
                    // is bits 23..18.
                    result.appendCodePoint(BASE64_ALPHABET[(buffer >> ((3 - j) * 6)) & 0x3f]);
                }
                --left;
            }
        }
        return result.toString();
    }

    /**
     * Each string is hashed as an 8-byte length followed by its UTF-8 bytes. "ab" followed by "c"
     * therefore hashes differently from "a" followed by "bc".
     */
    private static void updateDigestString(String string, MessageDigest digest)
            throws UnsupportedEncodingException {
        byte[] data = string.getBytes("UTF-8");
        digest.update(longToBytes(data.length));
        digest.update(data);
    }

    /**
     * Put a set of attributes in a predictable order, and update a digest
     * with them.  Returns true iff there was at least one "-Digest" attribute.
     * @param attributes The attributes to process.
     * @param digest The digest to update.
     * @return Whether the attributes contained a digest (and therefore were formatted correctly
     *     if signed).
     * @throws UnsupportedEncodingException
     */
    private static boolean updateDigestAttributes(Attributes attributes, MessageDigest digest)
            throws UnsupportedEncodingException
    {
        ArrayList<String> keys = new ArrayList<String>();
        for (Object key : attributes.keySet()) {
            keys.add(key.toString());
        }
        // Keys are sorted so the hash does not depend on the iteration order of the Attributes
        // map.
        Collections.sort(keys);
        boolean hasDigest = false;
        for (String key : keys) {
            String value = attributes.getValue(key);
            // A missing value is hashed as a zero-length string, so it still contributes its
            // 8-byte length prefix.
            if (value == null) {
                value = "";
            }
            // Is the attribute a checksum or digest of the original JAR file.
            if (key.endsWith("-Digest")) {
                hasDigest = true;
            }
            updateDigestString(key, digest);
            updateDigestString(value, digest);
        }
        return hasDigest;
    }

    /**
     * Big-endian encoding: 258 becomes 00 00 00 00 00 00 01 02.
     */
    private static byte[] longToBytes(long value)
    {
        final int numBytes = 8;
        byte[] result = new byte[numBytes];
        for (int i = 0; i < numBytes; ++i) {
            result[i] = (byte) ((value >> ((numBytes - 1 - i) * 8)) & 0xFF);
        }
        return result;
    }

    /**
     * This is a raw Comparator, so it is only used on lists of JarEntry.
     */
    private static final Comparator ENTRY_ORDER = new JarEntryNameComparator();
    

    /**
     * Return the self-signed certificate bundled with the PackageInfo's app.
     * @param packageInfo The app's details
     * @return The app's self-signed certificate, or null if absent or unreadable
     */
    public static X509Certificate getCertificate(PackageInfo packageInfo) {
        File packageFile = new File(packageInfo.applicationInfo.sourceDir);
        X509Certificate extension = null;

        try {
            extension = readCertificate(
                    packageInfo.packageName,
                    packageInfo.versionCode,
                    packageFile);

        } catch (Throwable e) {
            LOG.severe("Failed to retrieve Certificate");
        }
        return extension;
    }    
    
    
    
    
    /**
     * Read the self-signed certificate stored in the APK's assets, if any.
     */
    private static X509Certificate readCertificate(String packageName, long versionCode, File packageFile)
            throws IOException
    {
        JarFile zipFile = new JarFile(packageFile);

        ArrayList<JarEntry> entries = new ArrayList<JarEntry>();
        X509Certificate x509Cert = null;
        Enumeration<JarEntry> zipEntries = zipFile.entries();
        // If the certificate entry occurs more than once, the last one that parses wins. A later
        // entry that fails to parse leaves the earlier result in place.
        while (zipEntries.hasMoreElements()) {
            JarEntry tempEntry= zipEntries.nextElement();
            
            if (tempEntry.getName().equals("assets/self-signed.ccc.crt")) {
            	// This stream is never closed. It is only released when the JarFile is closed
            	// below.
            	InputStream in = zipFile.getInputStream(tempEntry);
            	
            	CertificateFactory cF;
				try {
					cF = CertificateFactory.getInstance("X.509");
					x509Cert = (X509Certificate)cF.generateCertificate(in);
				 } catch (CertificateException e) {
						LOG.severe("No X509 factory or Invalid self signed certificate");
				}
            }
            
        }
        // An IOException thrown during the loop skips this close().
        zipFile.close();

        return x509Cert;
    }    
    

}
