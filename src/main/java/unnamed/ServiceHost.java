/*
 * Owns the service's setup and lifecycle. License data is loaded first, through parseStream or
 * parseString, into blocks. start then builds the controller, collects feature data from those
 * licenses, and steps the controller from a fixed starting state until it returns null; only after
 * that does it create the API service, the session client and the binder dispatcher. bindFor hands
 * out one of those two binders by intent action, so it returns null before start. stop shuts the
 * session down and leaves the other objects in place.
 */
package unnamed;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

public class ServiceHost {

    private static final Logger LOG = Logger.getLogger(
        "com.lantarex.drabefen.android.commonapi"
    );

    /**
     * The log message texts are built once, at class load, by decodeString; each one pairs a key
     * table index with a value that is mixed into every entry.
     */
    private static final String blockSkippedMessage = decodeString(0, 96);
    private static final String blockReadMessage = decodeString(1, 245);
    private static final String blockInfoMessage = decodeString(2, 66);
    private static final String emptyInfoMessage = decodeString(3, 47);
    private static final String pendingBytesMessage = decodeString(4, 100);
    private static final String parseErrorMessage = decodeString(5, 132);

    /**
     * Used by the caller checks in CommonApiService; unlike listener, it is not checked for null
     * here.
     */
    private final DrabeFenService serviceConfig;
    /**
     * These four are null until start creates them; stop clears only session.
     */
    private CommonApiService apiService = null;
    private AcmsClient session = null;
    private ServiceBinder binderDispatcher = null;
    private CommonApiController controller = null;

    /**
     * License objects in load order, appended by parseStream and read by start; Vector gives
     * synchronized access.
     */
    private final Vector blocks = new Vector();
    /**
     * Defaults to UiCapabilities.NONE, and setOptions maps null back to NONE, so it does not
     * become null through that method.
     */
    private UiCapabilities options = UiCapabilities.NONE;
    /**
     * Read by CommonApiService to decide whether data services and notification managers are
     * offered.
     */
    private Flags settings = new Flags(false, false);
    /**
     * entries and sessionFlag are handed to the session client when start creates it.
     */
    private List entries = new ArrayList();
    private boolean sessionFlag = false;
    private boolean closed = false;
    private final SessionHandler listener;

    public ServiceHost(
        DrabeFenService serviceConfig,
        SessionHandler listener
    ) {
        super();
        this.serviceConfig = serviceConfig;
        // Fails fast so that getListener does not return null.
        if (listener == null) {
            LOG.severe("The listener of the Common Api Service is null");
            throw new NullPointerException("The Common Api Service must be "
                + "initialised with a non-null pointer");
        }
        this.listener = listener;
    }

    /**
     * Builds a string from table keyId. A fresh copy of the tables is made on each call, the
     * chosen table is sorted ascending, and each entry becomes one byte: the bitwise complement of
     * the entry XOR magic, keeping only the low 8 bits. The bytes are then decoded as UTF-8.
     * Sorting the local array does not affect later calls, and a keyId outside 0..5 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String decodeString(int keyId, int magic) {
        int[][] keys = {
            new int[] {
                3574, 4090, 3311, 3821, 4799, 1530, 2298, 2495,
                723, 1276, 4347, 2028, 4517, 2810, 1777, 1014,
                3047
            },
            new int[] {
                2926, 6502, 6271, 2346, 3439, 5753, 3694, 867,
                4969, 1129, 5231, 3882, 1391, 4713, 4479, 6758, 7216,
                1913, 2667, 3182, 1636, 4217, 582, 2159, 7466, 5497,
                7027, 5996
            },
            new int[] {
                7664, 3540, 4828, 4569, 5065, 2776, 8441, 5781, 3277,
                3013, 5533, 4253, 5336, 7824, 3791, 1246, 2461, 8839,
                2264, 8596, 1747, 6372, 753, 9117, 1998, 6116, 1496, 8185,
                7056, 980, 6884, 7408, 4036, 6628
            },
            new int[] {
                3007, 668, 4030, 5817, 6654, 5045, 953, 4848, 2544, 5536,
                3824, 4516, 1461, 6050, 6325, 4287, 5288, 2229, 3253,
                1726, 1203, 2740, 1955, 3491
            },
            new int[] {
                2302, 1781, 1534, 2024, 727, 1010, 1272, 2558, 3003, 2721
            },
            new int[] {
                789, 1037, 2583, 2395, 2834, 1306, 3848, 562,
                2079, 1559, 4126, 3605, 1810, 3096, 3358
            }
        };
        byte[] data = new byte[keys[keyId].length];
        Arrays.sort(keys[keyId]);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (~((keys[keyId][i] ^ magic)));
        }

        // The empty default is returned only if UTF-8 were unsupported.
        String result = "";
        try {
            result = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            // Violates spec for the platform to not support UTF-8.
        }

        return result;
    }

    /**
     * Appends the four bytes of data to buffer, most significant first, and returns false as soon
     * as it meets a 0 or 0xFF byte, keeping the bytes already appended. For example, 0x41420043
     * appends "AB" and returns false, while 0x41422D43 appends "AB C" and returns true, the hyphen
     * becoming a blank.
     */
    private static boolean appendSafeChars(
        StringBuffer buffer,
        int data
    ) {
        for (int t = 24; t >= 0; t -= 8) {
            char ch = (char) ((data >> t) & 0xff);
            // A zero or 0xFF byte ends the text; other unexpected
            // characters are replaced by blanks.
            if (ch == 0 || ch == 0xFF) {
                return false;
            }
            if ((ch < 0x30 || ch > 0x39) && /* 0-9 */
                (ch < 0x41 || ch > 0x5a) && /* A-Z */
                (ch < 0x61 || ch > 0x7a) && /* a-z */
                ch != 0x2e              && /* . */
                ch != 0x3a              && /* : */
                ch != 0x2f              && /* / */
                ch != 0x2c) {               /* , */
                ch = 0x20; /* blank */
            }
            buffer.append(ch);
        }
        return true;
    }

    /**
     * Chooses the binder by the intent's action; an unknown action, a null intent, or a call
     * before start gives null.
     */
    public IBinder bindFor(Intent intent) {
        Binder returnBinder = null;
        if (intent != null) {
            String serviceName = intent.getAction();
            if ("com.drabefen.android.service.BIND".equals(serviceName)) {
                returnBinder = apiService;
            } else if ("com.lantarex.drabefen.android.commonapi.BIND".equals(serviceName)) {
                returnBinder = binderDispatcher;
            }
        }
        return returnBinder;
    }

    public final SessionHandler getListener() {
        return listener;
    }

    public void setOptions(UiCapabilities userOptions) {
        options = userOptions == null ? UiCapabilities.NONE : userOptions;
    }

    /**
     * Does nothing when no session exists, that is, before start or after stop.
     */
    public void setSessionEnabled(boolean enabled) throws AcmsException {
        AcmsClient activeSession = getSession();
        if (activeSession != null) {
            activeSession.setEnabled(enabled);
        }
    }

    /**
     * The license is added to blocks before the logging below, so it is kept even if logging the
     * details fails. A ResourceException becomes ApiException(6).
     */
    public byte[] parseStream(final InputStream is) throws ApiException {
        if (closed) {
            throw new ApiException(7);
        }

        try {
            License tempLicense = new LicenseVerifier();
            tempLicense.load(is);
            blocks.add(tempLicense);

            LOG.info(blockReadMessage + tempLicense.getSerialNumber());
            ExpiryDate exp = tempLicense.getExpiry();
            // An all-zero expiry is logged with a separate message instead of its date.
            if (exp.getYear() == 0 &&
                exp.getMonth() == 0 &&
                exp.getDay() == 0) {
                LOG.info(emptyInfoMessage);
            } else {
                LOG.info(blockInfoMessage + exp.toString());
            }

            // Collects properties 3 to 6 as text. Each later property is read only if the previous
            // one ended without a terminator byte, so the text stops at the first 0 or 0xFF.
            StringBuffer issuerKeys = new StringBuffer();
            if (appendSafeChars(issuerKeys, tempLicense.getProperty(3))) {
                if (appendSafeChars(issuerKeys, tempLicense.getProperty(4))) {
                    if (appendSafeChars(issuerKeys, tempLicense.getProperty(5))) {
                        appendSafeChars(issuerKeys, tempLicense.getProperty(6));
                    }
                }
            }
            if (issuerKeys.length() > 0) {
                LOG.info(pendingBytesMessage + issuerKeys);
            }

            // The caller gets the serial number of the license just loaded.
            return tempLicense.getSerialNumber().toBytes();
        } catch (ResourceException e) {
            if (e.getDetail() != null) {
                LOG.severe(parseErrorMessage + ": " + e.getDetail());
            } else {
                LOG.severe(parseErrorMessage + ".");
            }
            throw new ApiException(6);
        }
    }

    public byte[] parseString(String content) throws ApiException {
        // getBytes uses the platform default charset, and a null content throws
        // NullPointerException.
        return parseStream(new ByteArrayInputStream(content.getBytes()));
    }

    public void start() throws ApiException {
        // Created first because the state walk below needs it; each start replaces it.
        controller = new CommonApiController(this);

        // Maps a feature prefix to its data; put replaces existing entries, so a later license
        // providing the same prefix wins.
        SparseArray featureData = new SparseArray();
        for (int i = 0; i < blocks.size(); i++) {
            License tempLicense = (License) blocks.elementAt(i);
            if (tempLicense == null) {
                continue;
            }

            if (tempLicense.isValid()) {
                LOG.info(blockSkippedMessage + tempLicense.getSerialNumber());
                continue;
            }

            int[] provides = tempLicense.getProvides();
            if (provides == null) {
                continue;
            }
            for (int j = 0; j < provides.length; j++) {
                // Falls back to the first default feature whose prefix equals the provided id.
                Uuid feature = tempLicense.getFeature(provides[j]);
                if (feature == null) {
                    for (int k = 0; k < License.defaultFeatures.length; k++) {
                        if (License.defaultFeatures[k].getPrefix() == provides[j]) {
                            feature = License.defaultFeatures[k];
                            break;
                        }
                    }
                }
                // The feature is null when neither the license nor the
                // default features provide it
                if (feature != null) {
                    featureData.put(provides[j], feature.getData());
                }
            }
        }

        // Walks the controller's states starting from ID_285. Each step gets the data collected
        // for the current state's prefix, or null if no license supplied it, and the walk ends
        // when nextState returns null.
        Uuid state = controller.nextState(
            UuidConstants.ID_285,
            (byte[]) featureData.get(UuidConstants.ID_285.getPrefix())
        );
        while (state != null) {
            state = controller.nextState(
                state,
                (byte[]) featureData.get(state.getPrefix())
            );
        }

        // Created only after the state walk completes; if a step throws, these keep their previous
        // values and bindFor behaves as before.
        apiService = new CommonApiService(this);
        session = new AcmsClient(this, entries, sessionFlag);
        binderDispatcher = new ServiceBinder(controller);
    }

    /**
     * Only the session is shut down and cleared; controller, apiService and binderDispatcher stay,
     * so bindFor still returns them after stop.
     */
    public void stop() {
        if (session != null) {
            session.shutdown();
            session = null;
        }
    }

    UiCapabilities getOptions() {
        return options;
    }

    Flags getSettings() {
        return settings;
    }

    DrabeFenService getServiceConfig() {
        return serviceConfig;
    }

    CommonApiService getCommonApiService() {
        return apiService;
    }

    AcmsClient getSession() {
        return session;
    }

    CommonApiController getController() {
        return controller;
    }
}
