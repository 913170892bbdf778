/*
 * Keeps per-id records, an entry List and a Bundle of long values, in memory caches backed by
 * encrypted files at storeDir/<id>/CC and storeDir/<id>/CM. The constructor derives a Blowfish key
 * and queues a full load on a worker thread shared by all instances, and every public method first
 * blocks in awaitLoaded until loadAll has filled the caches. Reads come from the caches. Puts and
 * removals change the caches under the instance monitor and queue a message, so StoreHandler
 * writes or deletes the files later on the worker. Files hold Java-serialized data, encrypted;
 * files that cannot be read back are deleted during load.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.drabefen.service.DrabeFenServerDebug;
import com.velnenor.drabefen.service.DrabeFenUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class SecureStore2 implements Repository {
    private static final String CC_FILE_NAME = "CC";
    private static final String CM_FILE_NAME = "CM";
    /**
     * Prefix for every log line here and in StoreHandler; getSimpleName gives the bare class name,
     * so it reads "SecureStore2#".
     */
    static final String logPrefix = (SecureStore2.class.getSimpleName() + "#");
    /**
     * One HandlerThread serves every instance; it is created on first construction and recreated
     * only after the previous thread has terminated.
     */
    private static HandlerThread workerThread;
    private final Context context;
    /**
     * Maps an id to the Bundle last stored or loaded for it; every access in this class holds this
     * instance's monitor.
     */
    private final HashMap bundleCache = new HashMap();
    /**
     * Maps an id to its entry List, guarded by the same monitor as bundleCache.
     */
    private final HashMap listCache = new HashMap();
    /**
     * Volatile so awaitLoaded can check it without locking; only loadAll sets it, and nothing
     * resets it.
     */
    private volatile boolean loaded = false;
    /**
     * One key both encrypts and decrypts, so if the key bytes from CredentialClient change, older
     * files fail to decrypt or deserialize and loadAll deletes them.
     */
    private final SecretKeySpec key;
    private final StoreHandler handler;
    /**
     * Mode 0 is Context.MODE_PRIVATE; the directory holds one subdirectory per id.
     */
    private final File storeDir;

    /**
     * Rebuilds a Bundle from a map read out of a CM file; each value is cast to Long, the only
     * value type toMap lets saveBundle write.
     */
    private static Bundle toBundle(Map src) {
        Bundle bundle = new Bundle(src.size());
        for (Map.Entry entry : (Set<Map.Entry>) src.entrySet()) {
            bundle.putLong((String) entry.getKey(), ((Long) entry.getValue()).longValue());
        }
        return bundle;
    }

    /**
     * Throws IllegalStateException when no key can be made, as when CredentialClient returns null
     * bytes or SHA-256 is unavailable. The caches stay empty until the queued load runs, and
     * callers block until then.
     */
    public SecureStore2(Context context) {
        this.context = context;
        this.key = createKey(this.context);
        if (this.key == null) {
            throw new IllegalStateException();
        }
        this.storeDir = this.context.getDir("SomcCS", 0);
        // The class lock stops two constructors from each starting a thread and overwriting
        // workerThread.
        synchronized (SecureStore2.class) {
            if (workerThread == null || workerThread.getState() == Thread.State.TERMINATED) {
                workerThread = new HandlerThread("SAIFCSThread");
                workerThread.start();
            }
        }
        // The handler holds this store only through a weak reference, so queued work does not keep
        // the store alive.
        this.handler = new StoreHandler(this, workerThread.getLooper());
        // Load all stored entries on the worker thread
        this.handler.sendEmptyMessage(0);
    }

    /**
     * Reverse of toBundle: copies a Bundle into a serializable HashMap. A non-Long value, such as
     * an Integer 5 under "x", throws IllegalArgumentException with the message "unexpected data: x
     * 5", and saveBundle catches it and skips the write.
     */
    private static HashMap toMap(Bundle src) {
        HashMap<String, Long> map = new HashMap(src.size());
        for (String key : src.keySet()) {
            Object value = src.get(key);
            if (value instanceof Long) {
                map.put(key, (Long) value);
            } else {
                throw new IllegalArgumentException("unexpected data: " + key + " " + value);
            }
        }
        return map;
    }

    // The cipher key is the SHA-256 digest of the key bytes supplied by CredentialClient
    private static SecretKeySpec createKey(Context context) {
        SecretKeySpec secretKeySpec = null;
        byte[] secretKey = new CredentialClient().requestLicenseKey(context);
        if (secretKey != null) {
            try {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.update(secretKey);
                byte[] digest = sha.digest();
                // A SHA-256 digest is 32 bytes, so the Blowfish key is 256 bits, within Blowfish's
                // 32 to 448-bit range.
                secretKeySpec = new SecretKeySpec(digest, "Blowfish");
            } catch (NoSuchAlgorithmException ex) {
                if (DrabeFenServerDebug.DBG) {
                    Log.w("DrabeFenServer", logPrefix + "create key error", ex);
                }
                secretKeySpec = null;
            }
            // Zeroes the raw key bytes once they are digested, on both the success and failure
            // paths; only the derived SecretKeySpec keeps key material.
            Arrays.fill(secretKey, (byte) 0);
        }
        return secretKeySpec;
    }

    /**
     * Close failures are logged in debug builds and otherwise ignored.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                if (DrabeFenServerDebug.DBG) {
                    Log.w("DrabeFenServer", logPrefix + "failed to close", e);
                }
            }
        }
    }

    /**
     * If encryption fails nothing is written and any older file stays as it was. FileOutputStream
     * truncates an existing file, so an IOException after opening can leave the file empty or
     * partial.
     */
    private void writeFile(File file, byte[] data) {
        byte[] buf = encrypt(data);
        if (buf != null) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                fos.write(buf);
                // Closing inside the try sends close errors to the catch; nulling fos afterwards
                // stops finally from closing the stream a second time.
                fos.close();
                fos = null;
            } catch (IOException ex) {
                if (DrabeFenServerDebug.DBG) {
                    Log.w("DrabeFenServer", logPrefix + "write file error", ex);
                }
            } finally {
                closeQuietly(fos);
            }
        }
    }

    /**
     * Static bridge that lets StoreHandler reach the private saveList.
     */
    static void saveListFor(SecureStore2 obj, String str) {
        obj.saveList(str);
    }

    /**
     * Returns the decrypted bytes, or null when the file cannot be opened or read, or the bytes
     * cannot be decrypted.
     */
    private byte[] readFile(File file) {
        byte[] result = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // The buffer is sized from the file length at the time of reading, narrowed to int.
            byte[] buf = new byte[((int) file.length())];
            int nread = 0;
            // A single read may return fewer bytes than asked, so this loops until the buffer is
            // full or the stream ends. If the stream ends early, the unfilled tail stays zero and
            // still goes to decrypt.
            while (nread < buf.length) {
                int nRead = fis.read(buf, nread, buf.length - nread);
                if (nRead < 0) {
                    break;
                }
                nread += nRead;
            }
            result = decrypt(buf);
        } catch (IOException ex) {
            if (DrabeFenServerDebug.DBG) {
                Log.w("DrabeFenServer", logPrefix + "read file error", ex);
            }
        } finally {
            closeQuietly(fis);
        }
        return result;
    }

    /**
     * Returns null on IOException, for example when the object graph holds a non-serializable
     * element, and callers then skip the write.
     */
    private byte[] serialize(Serializable data) {
        ObjectOutputStream oos = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(data);
            oos.close();
            oos = null;
            return bos.toByteArray();
        } catch (IOException e) {
            if (DrabeFenServerDebug.DBG) {
                Log.w("DrabeFenServer", logPrefix + "convert error", e);
            }
            return null;
        } finally {
            closeQuietly(oos);
        }
    }

    /**
     * Debug formatter. Date keys print as raw milliseconds plus a local-time stamp, and grace and
     * period keys get an "h" suffix, so QueryPeriod 24 prints as QueryPeriod=24h.
     */
    private static String describe(Bundle bundle) {
        if (bundle == null) {
            return "(null)";
        }
        StringBuilder sb = new StringBuilder("{");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // One Date object is reused for each date key through setTime.
        Date date = new Date(0);
        Iterator<String> it = bundle.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            Object val = bundle.get(key);
            sb.append(key).append("=");
            if (val instanceof Long) {
                long value = ((Long) val).longValue();
                if ("CreationDate".equals(key) || "LastQueryDate".equals(key) || "ModificationDate".equals(key)) {
                    date.setTime(value);
                    sb.append(value).append("(").append(fmt.format(date)).append(")");
                } else if ("BaseGrace".equals(key) || "DriveGrace".equals(key) || "QueryPeriod".equals(key)) {
                    sb.append(value).append("h");
                } else {
                    sb.append(value);
                }
            } else {
                sb.append(val);
            }
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Returns null when the data is null, cannot be deserialized, or decodes to something that is
     * not a List; loadAll treats null as a corrupt file.
     */
    private List deserializeList(byte[] data) {
        try {
            return (List) deserialize(data);
        } catch (ClassCastException e) {
            if (DrabeFenServerDebug.DBG) {
                Log.w("DrabeFenServer", logPrefix + "read CC error", e);
            }
            return null;
        }
    }

    /**
     * Static bridge that lets StoreHandler reach the private saveBundle.
     */
    static void saveBundleFor(SecureStore2 obj, String str) {
        obj.saveBundle(str);
    }

    private Map deserializeMap(byte[] data) {
        try {
            return (Map) deserialize(data);
        } catch (ClassCastException e) {
            if (DrabeFenServerDebug.DBG) {
                Log.w("DrabeFenServer", logPrefix + "read CM error", e);
            }
            return null;
        }
    }

    /**
     * Blocks the caller until loadAll has published the caches; once loaded is true it returns
     * without taking the lock.
     */
    private void awaitLoaded() {
        if (!this.loaded) {
            synchronized (this) {
                while (!this.loaded) {
                    try {
                        // Each wait is capped at one second and the loop checks the flag again.
                        // Interrupts are swallowed, so an interrupted caller keeps waiting.
                        wait(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * Runs on the worker thread for message 0. It scans each child of storeDir and uses the
     * child's name as the id. A CC or CM file that cannot be read, decrypted or deserialized is
     * deleted, so the next load does not try it again.
     */
    final void loadAll() {
        HashMap<String, List> cacheList = new HashMap();
        HashMap<String, Bundle> cacheMap = new HashMap();
        File[] storeFiles = this.storeDir.listFiles();
        if (storeFiles != null) {
            for (File dir : storeFiles) {
                List list;
                Map map;
                byte[] data;
                // A plain file in storeDir also reaches this point, but no CC or CM file exists
                // under it, so it adds nothing.
                String id = dir.getName();
                File file = new File(dir, CC_FILE_NAME);
                if (file.exists()) {
                    data = readFile(file);
                    if (data != null) {
                        list = deserializeList(data);
                    } else {
                        list = null;
                    }
                    if (list != null) {
                        cacheList.put(id, list);
                    } else {
                        if (!file.delete()) {
                            if (DrabeFenServerDebug.DBG) {
                                Log.w("DrabeFenServer", logPrefix + "failed to delete CC file");
                            }
                        }
                    }
                }
                file = new File(dir, CM_FILE_NAME);
                if (file.exists()) {
                    data = readFile(file);
                    if (data != null) {
                        map = deserializeMap(data);
                    } else {
                        map = null;
                    }
                    if (map != null) {
                        cacheMap.put(id, toBundle(map));
                    } else {
                        if (!file.delete()) {
                            if (DrabeFenServerDebug.DBG) {
                                Log.w("DrabeFenServer", logPrefix + "failed to delete CM file");
                            }
                        }
                    }
                }
            }
        }
        if (DrabeFenServerDebug.DBG) {
            DrabeFenUtil.logLongText(3, "DrabeFenServer", logPrefix + "retrieveAll: C" + cacheList.keySet() + ", M" + cacheMap.keySet());
        }
        // Results are built in local maps and merged in one locked step, and notifyAll then wakes
        // every thread parked in awaitLoaded.
        synchronized (this) {
            this.listCache.putAll(cacheList);
            this.bundleCache.putAll(cacheMap);
            this.loaded = true;
            notifyAll();
        }
    }

    /**
     * Writes whatever List the cache holds when the message runs, not the one present when it was
     * queued, so several queued saves each write the latest list. If hasEntry removed the id
     * first, the lookup returns null and nothing is written.
     */
    private void saveList(String id) {
        if (TextUtils.isEmpty(id)) {
            if (DrabeFenServerDebug.DBG) {
                Log.w("DrabeFenServer", logPrefix + "store CC error : empty ID");
                return;
            }
            return;
        }
        List list;
        synchronized (this) {
            list = (List) this.listCache.get(id);
        }
        if (list == null) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", logPrefix + "CC seems to have been removed already");
            }
            return;
        }
        File dir = getOrCreateDir(id);
        if (dir != null) {
            // ObjectOutputStream needs a Serializable root, so a List type that is not
            // Serializable is copied into an ArrayList first; the elements must still be
            // serializable.
            byte[] bytes = serialize(list instanceof Serializable ? (Serializable) list : new ArrayList(list));
            if (bytes != null) {
                File file = new File(dir, CC_FILE_NAME);
                writeFile(file, bytes);
                if (DrabeFenServerDebug.DBG) {
                    Log.d("DrabeFenServer", logPrefix + id + " CC was stored to file");
                }
            }
        }
    }

    /**
     * Returns null on any failure, which writeFile treats as nothing to write.
     */
    private byte[] encrypt(byte[] src) {
        byte[] bArr = null;
        try {
            Cipher cipher = Cipher.getInstance("Blowfish");
            // Mode 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, this.key);
            bArr = cipher.doFinal(src);
        } catch (Exception ex) {
            if (DrabeFenServerDebug.DBG) {
                Log.e("DrabeFenServer", logPrefix + "encrypt failed");
            }
        }
        return bArr;
    }

    /**
     * Like saveList, this writes the Bundle cached when the message runs. A Bundle is Parcelable
     * rather than Serializable, so toMap converts it to a HashMap first.
     */
    private void saveBundle(String id) {
        if (TextUtils.isEmpty(id)) {
            if (DrabeFenServerDebug.DBG) {
                Log.w("DrabeFenServer", logPrefix + "store CM error : empty ID");
                return;
            }
            return;
        }
        Bundle bundle;
        synchronized (this) {
            bundle = (Bundle) this.bundleCache.get(id);
        }
        if (bundle == null) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", logPrefix + "CM to have been removed already");
            }
            return;
        }
        File dir = getOrCreateDir(id);
        if (dir != null) {
            HashMap map;
            try {
                map = toMap(bundle);
            } catch (IllegalArgumentException e) {
                if (DrabeFenServerDebug.DBG) {
                    Log.w("DrabeFenServer", logPrefix + "convert M error", e);
                }
                return;
            }
            byte[] bytes = serialize(map);
            if (bytes != null) {
                File file = new File(dir, CM_FILE_NAME);
                writeFile(file, bytes);
                if (DrabeFenServerDebug.DBG) {
                    Log.d("DrabeFenServer", logPrefix + id + " CM was stored to file");
                }
            }
        }
    }

    /**
     * Returns null on any failure, including a wrong key or a truncated file; readFile passes that
     * null on.
     */
    private byte[] decrypt(byte[] src) {
        byte[] bArr = null;
        try {
            Cipher cipher = Cipher.getInstance("Blowfish");
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, this.key);
            bArr = cipher.doFinal(src);
        } catch (Exception ex) {
            if (DrabeFenServerDebug.DBG) {
                Log.e("DrabeFenServer", logPrefix + "decrypt failed");
            }
        }
        return bArr;
    }

    /**
     * Runs on the worker thread for message 3 and deletes CC, then CM, then the id directory.
     */
    final void removeFiles(String id) {
        if (TextUtils.isEmpty(id)) {
            if (DrabeFenServerDebug.DBG) {
                Log.w("DrabeFenServer", logPrefix + "remove error : empty ID");
            }
            return;
        }
        File dir = new File(this.storeDir, id);
        if (dir.exists()) {
            File file = new File(dir, CC_FILE_NAME);
            if (file.exists()) {
                if (!file.delete()) {
                    if (DrabeFenServerDebug.DBG) {
                        Log.w("DrabeFenServer", logPrefix + "failed to delete CC file");
                    }
                }
            }
            file = new File(dir, CM_FILE_NAME);
            if (file.exists()) {
                if (!file.delete()) {
                    if (DrabeFenServerDebug.DBG) {
                        Log.w("DrabeFenServer", logPrefix + "failed to delete CM file");
                    }
                }
            }
            // File.delete removes only an empty directory, so any other file left inside keeps the
            // directory in place.
            if (!dir.delete()) {
                if (DrabeFenServerDebug.DBG) {
                    Log.w("DrabeFenServer", logPrefix + "failed to delete dir");
                }
            }
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", logPrefix + id + " files were removed");
            }
        } else if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", logPrefix + "remove: dir does not exist");
        }
    }

    /**
     * Returns the per-id directory, making just that one level under storeDir with mkdir. It
     * returns null when the directory cannot be made, and both save methods then skip the write.
     */
    private File getOrCreateDir(String id) {
        File dir = new File(this.storeDir, id);
        if (dir.exists()) {
            return dir;
        }
        if (dir.mkdir()) {
            return dir;
        }
        if (!DrabeFenServerDebug.DBG) {
            return null;
        }
        Log.w("DrabeFenServer", logPrefix + "failed to mkdir: " + dir.getAbsolutePath());
        return null;
    }

    /**
     * Returns null for null input, IOException or ClassNotFoundException; a wrong result type
     * surfaces as a ClassCastException in the callers' casts, and they handle it.
     */
    private Object deserialize(byte[] data) {
        Object obj = null;
        if (data == null) {
            return null;
        }
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new ByteArrayInputStream(data));
            obj = ois.readObject();
        } catch (IOException ex) {
            if (DrabeFenServerDebug.DBG) {
                Log.w("DrabeFenServer", logPrefix + "read object error", ex);
            }
        } catch (ClassNotFoundException ex2) {
            if (DrabeFenServerDebug.DBG) {
                Log.w("DrabeFenServer", logPrefix + "read object error", ex2);
            }
        } finally {
            closeQuietly(ois);
        }
        return obj;
    }

    /**
     * Returns the cached List itself, not a copy, so changes a caller makes to it alter the cache
     * without queuing a save; the result is null for an unknown id.
     */
    @Override
    public List getEntries(String id) {
        if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", logPrefix + "retrieveCC: " + id);
        }
        awaitLoaded();
        List list;
        synchronized (this) {
            list = (List) this.listCache.get(id);
        }
        if (DrabeFenServerDebug.DBG) {
            DrabeFenUtil.logLongText(3, "DrabeFenServer", logPrefix + "  return: " + list);
        }
        return list;
    }

    /**
     * Caches the Bundle reference and queues message 2, so true means only that the write was
     * queued. Sending the message inside the monitor keeps the queue order the same as the order
     * of cache updates.
     */
    @Override
    public boolean putBundle(String id, Bundle data) {
        if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", logPrefix + "storeCM: " + id + " " + describe(data));
        }
        awaitLoaded();
        synchronized (this) {
            this.bundleCache.put(id, data);
            this.handler.obtainMessage(2, id).sendToTarget();
            return true;
        }
    }

    /**
     * Caches the List and queues message 1, following the same order rule as putBundle; the file
     * is written later by saveList.
     */
    @Override
    public boolean putEntries(String id, List data) {
        if (DrabeFenServerDebug.DBG) {
            DrabeFenUtil.logLongText(3, "DrabeFenServer", logPrefix + "storeCC: " + id + " " + data);
        }
        awaitLoaded();
        synchronized (this) {
            this.listCache.put(id, data);
            this.handler.obtainMessage(1, id).sendToTarget();
            return true;
        }
    }

    /**
     * Only ids with an entry list are returned; an id given only a Bundle, for example through
     * putBundle("a", b) alone, is not listed.
     */
    @Override
    public String[] getNames() {
        if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", logPrefix + "getSCIds");
        }
        awaitLoaded();
        String[] names;
        synchronized (this) {
            names = (String[]) this.listCache.keySet().toArray(new String[this.listCache.size()]);
        }
        if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", logPrefix + "  return: " + Arrays.toString(names));
        }
        return names;
    }

    /**
     * Returns the cached Bundle reference, or null when nothing is stored for the id.
     */
    @Override
    public Bundle getBundle(String id) {
        if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", logPrefix + "retrieveCM: " + id);
        }
        awaitLoaded();
        Bundle bundle;
        synchronized (this) {
            bundle = (Bundle) this.bundleCache.get(id);
        }
        if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", logPrefix + "  return: " + describe(bundle));
        }
        return bundle;
    }

    /**
     * Drops the id from both caches, queues message 3 to delete its files, and always returns
     * true. A save queued earlier for the id then finds no cache entry and writes nothing.
     */
    @Override
    public boolean hasEntry(String id) {
        if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", logPrefix + "remove: " + id);
        }
        awaitLoaded();
        synchronized (this) {
            this.listCache.remove(id);
            this.bundleCache.remove(id);
            this.handler.obtainMessage(3, id).sendToTarget();
            return true;
        }
    }
}
