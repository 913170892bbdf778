package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.lantarex.acms.ShadowAcmsClient;
import com.velnenor.drabefen.vncserver.service.CommonApiSampleService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V2TBSCertListGenerator;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * ACMS app certification: the scan of DrabeFen-aware apps, the certificate check through the SDK
 * (its stand-in answers from what the test publishes as the ACMS server's content), revocation,
 * and the revocation alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class AppCertificationTest {
    private static final String SERVER = "http://127.0.0.1/acms";
    private static final String CERTIFIED = "com.example.certified";
    private static final AlgorithmIdentifier SHA256_RSA =
            new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
    private static final long HOUR = 3600000L;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Repository store = new BundleStore();
    private final LinkedBlockingQueue<AppProfile> updates = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Long> timeouts = new LinkedBlockingQueue<>();
    private final List<AppProfile> added = new ArrayList<>();
    private final Callback listener = new Callback() {
        @Override public void onTimeout(long time) { timeouts.add(time); }
        @Override public void onAdded(AppProfile p) { added.add(p); }
        @Override public void onRemoved(AppProfile p) { }
        @Override public void onUpdated(AppProfile p) { updates.add(p); }
    };

    private KeyPair rootKeys;
    private X509Certificate root;
    private X509Certificate leaf;
    private String appId;

    @Before
    public void installApps() throws Exception {
        rootKeys = keys();
        root = certificate("CN=ACMS Root", rootKeys, "CN=ACMS Root", rootKeys.getPrivate(), null);
        File bare = apk("bare.apk", null);
        appId = AcmsAppId.getAppId(packageInfo(CERTIFIED, bare, false));
        KeyPair own = keys();
        byte[] selfSigned = certificate("CN=" + CERTIFIED, own, "CN=" + CERTIFIED, own.getPrivate(), xml(appId))
                .getEncoded();
        leaf = certificate("CN=" + appId, keys(), "CN=ACMS Root", rootKeys.getPrivate(), xml(appId));
        install(packageInfo(CERTIFIED, apk("certified.apk", selfSigned), true));
        install(packageInfo("com.example.plain", apk("plain.apk", null), false));
    }

    @Test
    public void scanFindsOnlyTheCertifiedAppAndComputesItsAppId() throws Exception {
        AcmsManager manager = manager(SERVER);
        manager.registerApps(null, false);

        assertEquals(43, appId.length());
        List apps = manager.getApplications();
        assertEquals(1, apps.size());
        AppProfile found = (AppProfile) apps.get(0);
        assertEquals(CERTIFIED, found.getPackageInfo().packageName);
        assertEquals(appId, found.getPackageName());
        // The certificate's appIdentifier matched the AppID computed from the APK.
        assertEquals(appId, found.getProfile().title);
        assertEquals(1, added.size());
    }

    @Test
    public void checkGoesThroughTheSdkAndStoresStateAndNextQueryTime() throws Exception {
        AcmsManager manager = manager(SERVER);
        publish(manager, SERVER, revocationList(168));
        manager.registerApps(null, false);
        long before = System.currentTimeMillis();
        manager.setNetworkAllowed(true);

        AppProfile certified = awaitUpdate(true);
        assertArrayEquals(leaf.getEncoded(), certified.getIconBytes());
        assertEquals(Arrays.asList(leaf, root), store.getEntries(appId));
        // The answer's update window became the periods, stored for this device.
        await(() -> store.getBundle(manager.getDeviceId()).getLong("DriveGrace") == 168L);
        Bundle state = store.getBundle(appId);
        assertTrue(state.getLong("LastQueryDate") >= before);
        assertTrue(state.getLong("ModificationDate") >= before);
        assertTrue(timeouts.poll(5, TimeUnit.SECONDS) > 0);
        assertTrue(manager.nextQueryTime >= before);
    }

    @Test
    public void revokedAnswerRemovesTheCertificateAndTellsTheListener() throws Exception {
        AcmsManager manager = manager(SERVER);
        publish(manager, "http://127.0.0.1/elsewhere", revocationList(168));
        manager.registerApps(null, false);
        manager.setNetworkAllowed(true);
        // Nobody answers at the app's URL: nothing is stored and nothing is certified.
        assertFalse(awaitUpdate(false).isInstalled());
        assertNull(store.getEntries(appId));

        publish(manager, SERVER, revocationList(168));
        manager.checkCertificates(false);
        awaitUpdate(true);

        publish(manager, SERVER, revocationList(168, leaf));
        manager.checkCertificates(false);
        AppProfile revoked = awaitUpdate(false);
        assertNull(revoked.getIconBytes());
        assertNull(store.getEntries(appId));
    }

    @Test
    public void revocationAlarmRunsTheCheckAgain() throws Exception {
        CommonApiSampleService service = Robolectric.buildService(CommonApiSampleService.class).create().get();
        AcmsRevocationManager handler = (AcmsRevocationManager) service.getSession();
        ServiceHost host = ReflectionHelpers.getField(service, "host");
        // Behind the licence gate (ServiceHost.start) and the attestation store (hidden JCA names,
        // no trust root): the session and ACMS manager that start() and AcmsClient's constructor
        // make once past them, made here as they do.
        java.lang.reflect.Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        AcmsClient session = (AcmsClient) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(AcmsClient.class);
        ReflectionHelpers.setField(session, "owner", host);
        CertificateAuthority authority = new CertificateAuthority(service, handler.getStatus(), session,
                handler.getSessionId(), encode(root), Collections.emptyList(), handler.getServiceName());
        ReflectionHelpers.setField(session, "manager", authority);
        ReflectionHelpers.setField(host, "session", session);
        handler.addListener(authority);
        authority.initialize();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, first.getType());
        assertTrue(first.getTriggerAtMs() > SystemClock.elapsedRealtime());

        alarms.fireAlarm(first);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals("com.velnenor.drabefen.vncserver.acms.REVOCATION_CHECK", check.getAction());
        assertEquals(CommonApiSampleService.class.getName(), check.getComponent().getClassName());

        service.onStartCommand(check, 0, 2);
        // The check ran and scheduled the next one.
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    private AcmsManager manager(String server) throws Exception {
        return new AcmsManager(app, store, listener, server, encode(root), Collections.emptyList(), "ACMS CA");
    }

    private void publish(AcmsManager manager, String url, X509CRL list) throws AcmsException {
        ShadowAcmsClient acms = Shadow.extract(manager.getAcmsClient());
        acms.publish(url, list, Arrays.asList(leaf, root));
    }

    /** Waits for an update of the certified app whose certified state is the one given. */
    private AppProfile awaitUpdate(boolean certified) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        AppProfile update;
        while ((update = updates.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (update.isInstalled() == certified) {
                return update;
            }
        }
        throw new AssertionError("no update with certified=" + certified);
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static String encode(X509Certificate cert) throws Exception {
        return android.util.Base64.encodeToString(cert.getEncoded(), android.util.Base64.NO_WRAP);
    }

    private void install(PackageInfo info) throws Exception {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        if (info.requestedPermissions == null) {
            return;
        }
        ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        for (String action : new String[] {"com.drabefen.android.app.LAUNCH", "com.drabefen.android.app.TERMINATE"}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packages.addIntentFilterForActivity(main, filter);
        }
    }

    private static PackageInfo packageInfo(String name, File apk, boolean declares) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.sourceDir = apk.getPath();
        if (declares) {
            info.requestedPermissions = new String[] {"com.drabefen.android.service.ACCESS_PERMISSION"};
            info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        return info;
    }

    /** A signed-looking APK: a manifest with the digest of each file, and the certificate if any. */
    private File apk(String name, byte[] certificate) throws Exception {
        byte[] dex = "dex".getBytes("UTF-8");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        Attributes digest = new Attributes();
        digest.putValue("SHA-256-Digest",
                java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(dex)));
        manifest.getEntries().put("classes.dex", digest);
        File file = tmp.newFile(name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest)) {
            out.putNextEntry(new JarEntry("classes.dex"));
            out.write(dex);
            if (certificate != null) {
                out.putNextEntry(new JarEntry("assets/self-signed.ccc.crt"));
                out.write(certificate);
            }
        }
        return file;
    }

    private static byte[] xml(String appId) throws Exception {
        return ("<certificate><version><majorVersion>1</majorVersion><minorVersion>0</minorVersion></version>"
                + "<appIdentifier>" + appId + "</appIdentifier><appCertInfoEntry><appUUID>uuid:1</appUUID>"
                + "<entity><name>ACMS</name></entity></appCertInfoEntry></certificate>").getBytes("UTF-8");
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(String subject, KeyPair keys, String issuer, PrivateKey signer,
            byte[] xml) throws Exception {
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(BigInteger.valueOf(System.nanoTime())));
        tbs.setSignature(SHA256_RSA);
        tbs.setIssuer(new X500Name(issuer));
        tbs.setSubject(new X500Name(subject));
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - HOUR)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 365 * 24 * HOUR)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        if (xml != null) {
            tbs.setExtensions(new Extensions(new Extension(
                    new ASN1ObjectIdentifier("1.3.6.1.4.1.41577.2.1"), false, new DEROctetString(xml))));
        }
        byte[] der = signed(tbs.generateTBSCertificate(), signer);
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    /** The root's revocation list, valid for the given hours, listing the given certificates. */
    private X509CRL revocationList(int hours, X509Certificate... revoked) throws Exception {
        V2TBSCertListGenerator tbs = new V2TBSCertListGenerator();
        tbs.setSignature(SHA256_RSA);
        tbs.setIssuer(new X500Name("CN=ACMS Root"));
        long now = System.currentTimeMillis();
        tbs.setThisUpdate(new Time(new Date(now)));
        tbs.setNextUpdate(new Time(new Date(now + hours * HOUR)));
        for (X509Certificate cert : revoked) {
            tbs.addCRLEntry(new ASN1Integer(cert.getSerialNumber()), new Time(new Date(now)), 0);
        }
        byte[] der = signed(tbs.generateTBSCertList(), rootKeys.getPrivate());
        return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
    }

    private static byte[] signed(ASN1Encodable tbs, PrivateKey signer) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signer);
        signature.update(tbs.toASN1Primitive().getEncoded("DER"));
        return new DERSequence(new ASN1Encodable[] {tbs, SHA256_RSA, new DERBitString(signature.sign())})
                .getEncoded("DER");
    }
}
