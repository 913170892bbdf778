/*
 * Keeps the registry of application entries keyed by session ID and connects apps to the server
 * connection. Register methods first look for an existing aware entry by package, or a service
 * entry by component, and change it in place. Otherwise registerApp builds a fresh entry with a
 * rendered icon channel and stores it under its new session's ID. Every registry access locks the
 * entries array, and the foreground monitor thread started in the constructor locks it too while
 * polling.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

public class ApplicationManager {
    /**
     * Maps session ID to ApplicationEntry, and is also the lock that guards all registry reads and
     * writes, shared with ForegroundMonitorThread.
     */
    final SparseArray entries;

    final ServerConnection statusSink;

    private final ForegroundMonitorThread monitor;

    static final Logger logger = Logger
            .getLogger("com.lantarex.drabefen.server.applicationmanager");

    public ApplicationManager(Context nctx, ServerConnection adapter) {
        entries = new SparseArray();
        this.statusSink = adapter;

        // The thread polls owner.entries right away, so entries must be assigned before this
        // start.
        monitor = new ForegroundMonitorThread(this, nctx);
        monitor.start();
    }

    /**
     * Builds an entry for info in the requested state and stores it under the ID of the session
     * the upgrade attached. Returns null, storing nothing, when the state is INVALID or the
     * upgrade fails. Icon rendering happens inside the lock, so other registry users wait for it.
     */
    private RemoteSession registerApp(AppInfo2 info, AppAwarenessState status) {

        RemoteSession session = null;
        synchronized (entries) {
            IconHandle icon = buildIcon(info.getIcon());
            List services = new Vector();
            if (icon != null) {
                services.add(icon);
            }
            ApplicationEntry entry = new ApplicationEntry(this, services);

            switch (status) {
                case SERVICE:
                    if (!entry.upgradeToService(info)) {
                        return session;
                    }
                    break;
                case CUSTOM_UI:
                    if (!entry.upgradeToCustomUi(info)) {
                        return session;
                    }
                    break;
                case ML_AWARE:
                    if (!entry.upgradeToAware(info)) {
                        return session;
                    }
                    break;
                case INVALID:
                    return session;
                default:
                    break;
            }
            session = info.getSession();
            entries.put(session.getId(), entry);
            return session;
        }
    }

    /**
     * Renders the drawable to PNG bytes and opens an image channel for them. The size defaults to
     * 128 by 128 and is replaced by the channel info of statusSink.getSession(0) when present,
     * whose id is used as width and type as height; a failed lookup keeps the defaults. Returns
     * null for a null icon or when the channel cannot be opened.
     */
    private IconHandle buildIcon(Drawable icon) {
        if (icon == null) {
            return null;
        }
        int width = 128;
        int height = 128;
        ConnectionState status;
        try {
            status = statusSink.getSession(0);
            if (status != null) {
                ChannelInfo channel = status.getChannelInfo();
                if (channel != null) {
                    width = channel.id;
                    height = channel.type;
                }
            }
        } catch (ProtocolException e) {
            if (DrabeFenServerDebug.DBG) {
                logger.severe("Failed to get client profile: "
                        + e.getMessage());
            }
        }
        ChannelInfo info = new ChannelInfo("image/png", width, height, 32);

        Bitmap bitmap = Bitmap.createBitmap(info.id, info.type,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect; the bitmap is recycled only
        // after its bytes have been copied out.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] data = stream.toByteArray();
        bitmap.recycle();
        try {
            return statusSink.openChannel(info, data);
        } catch (ProtocolException e) {
            return null;
        }
    }

    /**
     * Custom UI and ML aware entries both count as aware, so package lookups find either kind.
     */
    static boolean isAwareEntry(ApplicationEntry entry) {
        return entry.getState() == AppAwarenessState.CUSTOM_UI
                || entry.getState() == AppAwarenessState.ML_AWARE;
    }

    /**
     * True when the listener accepts any usable allow entry paired with any non-null signature. An
     * entry is usable if it has a non-empty key and a non-empty values or notes list. A null list
     * or an empty signature list yields false. With two usable entries and three signatures, up to
     * six isAllowed calls are made, stopping at the first true.
     */
    private boolean matchesAllowList(ServerListener2 val, ConnectionInfo wlist,
            List signatures) {

        if (wlist == null
                || wlist.list == null
                || signatures == null
                || signatures.isEmpty()) {
            return false;
        }
        for (AllowEntry entry : (List<AllowEntry>) wlist.list) {
            if (entry.key == null
                    || entry.key.isEmpty()
                    || ((entry.values == null || entry.values.isEmpty()) && (entry.notes == null || entry.notes
                            .isEmpty()))) {
                continue;
            }
            String hash;
            Iterator iterator = signatures.iterator();
            while (iterator.hasNext()) {
                hash = (String) iterator.next();
                if (hash != null
                        && val.isAllowed(entry.key, hash, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Linear scan returning the first aware entry whose app package matches. Callers that already
     * hold the entries lock can call it because Java monitors are reentrant.
     */
    ApplicationEntry findAwareByPackage(String name) {
        if (name == null) {
            return null;
        }
        synchronized (entries) {
            for (int idx = 0; idx < entries.size(); idx++) {
                ApplicationEntry entry = (ApplicationEntry) entries.valueAt(idx);
                if (isAwareEntry(entry)) {
                    if (name.equals(entry.getApp().getPackageName())) {
                        return entry;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Formats as eight lower-case hex digits, so 255 gives 0x000000ff and -1 gives 0xffffffff;
     * zero yields null.
     */
    public static String formatHex(int arg) {
        if (arg == 0) {
            return null;
        }
        return String.format(Locale.ENGLISH, "0x%08x", arg);
    }

    private ApplicationEntry findEntry(int id) {

        synchronized (entries) {
            return (ApplicationEntry) entries.get(id);
        }
    }

    private ApplicationEntry findServiceByPackage(String name) {
        if (name == null) {
            return null;
        }

        synchronized (entries) {
            for (int idx = 0; idx < entries.size(); idx++) {
                ApplicationEntry entry = (ApplicationEntry) entries.valueAt(idx);
                if (entry.getState() == AppAwarenessState.SERVICE) {
                    if (name.equals(entry.getApp().getComponentName())) {
                        return entry;
                    }
                }
            }
        }

        return null;
    }

    public AppInfo2 getApplicationById(int session) throws ApplicationException {

        synchronized (entries) {
            ApplicationEntry entry = findEntry(session);
            if (entry == null) {
                if (DrabeFenServerDebug.DBG) {
                    logger.severe("Could not find application with ID "
                            + session);
                }
                throw new ApplicationException(810);
            }
            return entry.getApp();
        }

    }

    /**
     * Only aware entries are searched, so service entries never satisfy this lookup.
     */
    public AppInfo2 getApplicationByPackage(String pkg) throws ApplicationException {

        synchronized (entries) {

            ApplicationEntry entry = findAwareByPackage(pkg);
            if (entry == null) {
                if (DrabeFenServerDebug.DBG) {
                    logger.severe("Could not find application with packageName "
                            + pkg);
                }
                throw new ApplicationException(810);
            }
            return entry.getApp();
        }

    }

    /**
     * An existing aware entry for the package takes the custom UI app, and its current app's
     * session is returned even when that app stays ML aware and the new one waits as pending.
     * Otherwise a new custom UI entry is registered.
     */
    public RemoteSession registerCustomUi(AppInfo2 info) {

        synchronized (entries) {

            ApplicationEntry entry = findAwareByPackage(info
                    .getPackageName());
            if (entry != null) {
                entry.upgradeToCustomUi(info);
                return entry.getApp().getSession();
            }
            return registerApp(info, AppAwarenessState.CUSTOM_UI);
        }
    }

    public void stop() {
        monitor.interrupt();
    }

    public void waitForForeground(String component, RemoteSession session) {
        monitor.awaitForeground(component, session);
    }

    /**
     * Each profile becomes an app info that is made ML aware, by upgrading a matching aware entry
     * or registering a new one. The parameter hides the field, so the lock names this.entries.
     */
    public void loadInstalledApps(List entries, PackageManager pm, ActivityManager am, AppHost ctx) {

        synchronized (this.entries) {

            for (AppProfile entry : (List<AppProfile>) entries) {
                AppInfo2 info = new DrabeFenAppInfo(entry, pm, am, ctx);
                ApplicationEntry awareEntry = findAwareByPackage(info.getPackageName());
                if (awareEntry != null) {
                    awareEntry.upgradeToAware(info);
                } else {
                    registerApp(info, AppAwarenessState.ML_AWARE);
                }
            }
        }
    }

    /**
     * Returns true for a null or disabled app. Otherwise only the first occurrence of the
     * manufacturer is checked: it must start the list or follow a comma, and end the list or
     * precede a comma. With list a,bc, the manufacturer bc is found at index 2 after a comma and
     * ends the list, so the result is true; b at index 2 is followed by c, so the result is false.
     */
    public boolean isPackageListed(AppInfo2 info, ConnectionState client) {

        if (info == null || info.isDisabled()) {
            return true;
        }

        String list = info.getAllowedPackages();
        String wmod = null;
        if (client != null) {
            wmod = client.getManufacturer();
        }
        if (list != null && list.length() != 0 && wmod != null) {
            if (list.contains(wmod)) {
                int idx = list.indexOf(wmod);
                if (idx == 0 || list.charAt(idx - 1) == ',') {
                    if ((wmod.length() + idx) == list.length()
                            || list.charAt(idx + wmod.length()) == ',') {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Refuses when isPackageListed is true or the app has no allow list. Otherwise it matches the
     * list against two fixed signature strings plus the client's manufacturer when known.
     */
    public boolean isAllowedFor(AppInfo2 app, ServerListener2 allowListener,
            int id, ConnectionState client) {
        List signatures;
        ConnectionInfo list;
        String wmod;
        if (isPackageListed(app, client)) {
            return false;
        }

        list = app.getAllowList();
        if (list == null) {
            return false;
        }

        signatures = new ArrayList(3);
        signatures.add("CCC");
        signatures.add("DEVELOPER");

        wmod = null;
        if (client != null) {
            wmod = client.getManufacturer();
        }
        if (wmod != null) {
            signatures.add(wmod);
        }
        return matchesAllowList(allowListener, list, signatures);
    }

    /**
     * Removes the entry only when downgrading its aware app leaves it INVALID, and then returns
     * true. An unknown ID also gives true. An entry that was not ML aware, or that fell back to
     * its pending custom UI app, stays in the registry and gives false.
     */
    public boolean removeEntry(Integer id) {
        ApplicationEntry entry;
        synchronized (entries) {

            entry = findEntry(id.intValue());
            if (entry == null) {
                return true;
            }
            if (entry.downgradeFromAware()) {
                if (!entry.isRegistered()) {
                    entries.remove(id.intValue());
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Copy keyed by each current app's session ID, so callers can iterate it without holding the
     * lock.
     */
    public SparseArray getApplications() {

        SparseArray dst;
        synchronized (entries) {
            dst = new SparseArray();
            for (int idx = 0; idx < entries.size(); idx++) {
                ApplicationEntry entry = (ApplicationEntry) entries.valueAt(idx);
                dst.put(entry.getApp().getSession().getId(),
                        entry.getApp());
            }
            return dst;
        }
    }

    /**
     * Replaces the service registered under the same component. The old session is closed and its
     * entry removed, then a new entry reuses the old icon list to open a fresh session. If that
     * open fails it returns null, and the old entry is already gone. Without a match, a new
     * service entry is registered.
     */
    public RemoteSession reregisterService(AppInfo2 info) {

        int window;
        synchronized (entries) {
            ApplicationEntry entry = findServiceByPackage(info.getComponentName());
            if (entry != null) {
                // Read before unregister, which sets the entry's app to null.
                window = entry.getApp().getSession().getId();

                entry.unregister();
                entries.remove(window);

                ApplicationEntry entry2 = new ApplicationEntry(
                        this, entry.getServices());
                if (!entry2.upgradeToService(info)) {
                    return null;
                }

                RemoteSession session = entry2.getApp()
                        .getSession();
                entries.put(session.getId(), entry2);
                return session;
            }
            return registerApp(info, AppAwarenessState.SERVICE);
        }

    }

    public void waitForBackground(String component, RemoteSession session) {
        monitor.awaitBackground(component, session);
    }

    public RemoteSession registerMlAware(AppInfo2 info) {

        synchronized (entries) {
            ApplicationEntry entry = findAwareByPackage(info
                    .getPackageName());
            if (entry != null) {
                entry.upgradeToAware(info);
                return entry.getApp().getSession();
            }
            return registerApp(info, AppAwarenessState.ML_AWARE);
        }
    }

    public Set getApplicationIds() {

        synchronized (entries) {
            HashSet result = new HashSet();
            for (int idx = 0; idx < entries.size(); idx++) {
                result.add(((ApplicationEntry) entries.valueAt(idx))
                        .getApp().getSession().getId());
            }
            return result;
        }
    }

    /**
     * Entries with a null or empty channel list are skipped. A failed session update is logged and
     * the loop continues. Old channels are released only after every entry has received its new
     * list.
     */
    public void cleanupIcons() {

        synchronized (entries) {

            // Re-render each entry's icon and release the previous ones.
            ArrayList releasedChannels = new ArrayList();
            for (int idx = 0; idx < entries.size(); idx++) {
                ApplicationEntry entry = (ApplicationEntry) entries.valueAt(idx);
                List channels = entry.getServices();
                if (channels != null && !channels.isEmpty()) {
                    releasedChannels.addAll(channels);
                    // Clearing and refilling the same list object keeps the entry's reference
                    // valid.
                    channels.clear();

                    AppInfo2 info = entry.getApp();
                    IconHandle icon = buildIcon(info.getIcon());
                    if (icon != null) {
                        channels.add(icon);
                    }
                    try {
                        info.getSession().setList(channels);
                    } catch (ProtocolException e) {
                        if (DrabeFenServerDebug.DBG) {
                            logger.severe("Failed to update icon: "
                                    + e.getMessage());
                        }
                    }
                }
            }

            Iterator iterator = releasedChannels.iterator();
            IconHandle config;
            while (iterator.hasNext()) {
                config = (IconHandle) iterator.next();
                try {
                    statusSink.sendResponse(config);
                } catch (ProtocolException e) {
                    if (DrabeFenServerDebug.DBG) {
                        logger.severe("Failed to icon release: "
                                + e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    protected void finalize() {
        this.stop();
    }
}
