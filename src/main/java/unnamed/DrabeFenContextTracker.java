/*
 * Turns the current list of windows into a list of Pair(bounds, ContextEntry) values and hands
 * that list to every registered ContextListener. Each window is tried against three sources in
 * turn. The first is a PackageState stored through putPackageState. The second is a matching
 * AppProfile override that carries hex hints. The last is the built-in name tables, and that
 * source always yields an entry. putPackageState, setOverrides and onResult change the inputs
 * under the instance lock and then call notifyListeners, which rebuilds the whole list.
 * setAllowedIds and setResolver take effect only at the next rebuild, and the preferred package is
 * static and shared by all instances.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds per-window DrabeFen context entries from package states, profile overrides or built-in
 * tables, and pushes them to listeners when any input changes.
 */
public class DrabeFenContextTracker implements SessionProvider, ResultCallback {
    private static final Logger logger;
    /**
     * Chosen by choosePreferredPackage. It is static and volatile so every tracker and the static
     * flag tables see the latest choice without locking. Null means no package is preferred.
     */
    private static volatile String preferredPackage;
    static {
        logger = Logger.getLogger("com.lantarex.sample.vncservice");
    }
    /**
     * Receivers of rebuilt lists, guarded by the instance lock. Because this is a set, adding the
     * same listener twice registers it once.
     */
    private HashSet listeners;
    /**
     * The single ListenerBase this tracker is registered with as a result callback; null while
     * detached.
     */
    private ListenerBase owner;
    /**
     * Latest window list from onResult. getSession reports its first element, and null means no
     * list has been received yet.
     */
    private List activities;
    private int activeIndex;
    /**
     * Session ids that mapId lets through; while this is null every id maps to 0.
     */
    private Set allowedIds;
    /**
     * AppProfile list from setOverrides, scanned per window by addStateEntries and addHeadEntry.
     */
    private List overrides;
    /**
     * Package name to PackageState, written by putPackageState and read by addStateEntries; a
     * later put for the same package replaces the earlier state.
     */
    private final HashMap packageStates;
    /**
     * Source of session ids for resolveId; while this is null every id resolves to 0.
     */
    private ApplicationManager resolver;
    private final Context context;

    public DrabeFenContextTracker(Context context1) {
        listeners = new HashSet();
        owner = null;
        activities = null;
        activeIndex = 0;
        allowedIds = null;
        overrides = null;
        packageStates = new HashMap();
        resolver = null;
        context = context1;
    }

    /**
     * Looks up the activity class name first and falls back to the package name only when that
     * gives 0, so a class entry overrides its package. Null activity info gives 0.
     */
    public static int flagsFor(Context context1, ActivityInfo actinf)
    {
        int flags = 0;
        if (actinf != null)
        {
            flags = flagsForPackage(context1, actinf.name);
            if (flags == 0)
                flags = flagsForPackage(context1, actinf.packageName);
        }
        return flags;
    }

    /**
     * Maps a package or activity class name to fixed hint flags, with 0 for names not in the
     * table. The two names listed by defaultPackages get a different value when they are the
     * preferred package, so results can change after choosePreferredPackage runs.
     */
    private static int flagsForPackage(Context context1, String packagename)
    {
        int flags = 0;
        if ("com.sonyericsson.music".equals(packagename))
            flags = isPreferred(packagename) ? 0x10001 : 0x30001;
        else
        if ("com.android.voicedialer".equals(packagename))
            flags = 0xffff0010;
        else
        if ("com.google.android.apps.maps".equals(packagename))
            flags = isPreferred(packagename) ? 0x10001 : 0x50000;
        else
        if ("com.sonyericsson.trackid".equals(packagename))
            flags = 0x30001;
        else
        if ("com.sonyericsson.fmradio".equals(packagename))
            flags = 0x30001;
        else
        if ("com.android.phone".equals(packagename))
            flags = 0x20000;
        else
        if ("com.android.incallui".equals(packagename))
            flags = 0x20000;
        else
        if ("com.android.server.telecom".equals(packagename))
            flags = 0x20000;
        else
        if ("com.sony.snei.mu.phone".equals(packagename))
            flags = 0x30001;
        else
        if ("org.microemu.android.se.appello.lp.WisepilotSE".equals(packagename))
            flags = 0x50000;
        else
        if ("com.android.settings".equals(packagename))
            flags = 0x10005;
        else
        if ("com.sonyericsson.organizer".equals(packagename))
            flags = 0x80006;
        else
        if ("com.sonyericsson.settings".equals(packagename))
            flags = 0x10005;
        else
        if ("com.velnenor.drabefen.manualswitch".equals(packagename))
            flags = 0x10005;
        else
        if ("android".equals(packagename))
            flags = 0xffff0000;
        else
        if ("com.google.android.googlequicksearchbox".equals(packagename))
            flags = 0xffff0010;
        else
        if (com.velnenor.drabefen.service.DrabeFenDummyActivity.class.getName().equals(packagename))
            flags = 0xf000ffff;
        else
        if (com.velnenor.drabefen.vncserver.activity.VNCMobileServer.class.getName().equals(packagename))
            flags = 0x10001;
        return flags;
    }

    /**
     * Resolves the session id from the package alone; the activity name plays no part.
     */
    private int stateFor(ActivityInfo actinf) {
        return resolveId(actinf.packageName);
    }

    /**
     * Passes an id through only when it is in allowedIds, otherwise returns 0. For example, with
     * allowedIds {5}, mapId(5) is 5 and mapId(7) is 0; with allowedIds null both are 0.
     */
    private synchronized int mapId(Integer integ) {
        int mappedid = 0;
        if (allowedIds != null && allowedIds.contains(integ)) {
            mappedid = integ.intValue();
        }
        return mappedid;
    }

    /**
     * Parses the text as a long and then narrows it to int, so eight-digit values with the top bit
     * set still fit. For example, "0xffff0010" becomes the long 4294901776, whose low 32 bits give
     * the int 0xffff0010. Text that is not hex yields 0. The string must not be null, and
     * addHeadEntry checks this before calling.
     */
    private int parseHex(String hexstring) {
        int value = 0;
        try {
            if (hexstring.startsWith("0x")) {
                hexstring = hexstring.substring(2);
            }
            value = (int) Long.parseLong(hexstring, 16);
        } catch (NumberFormatException e) {
            // not a hex number, keep 0
        }
        return value;
    }

    /**
     * Pairs the bounds with the entry and appends the pair. A null rect becomes an empty Rect, so
     * every pair has non-null bounds.
     */
    private void addEntry(List outputlist, ContextEntry contextentry, Rect rect) {
        if (rect == null) {
            rect = new Rect();
        }
        Pair pair = new Pair(rect, contextentry);
        outputlist.add(pair);
    }

    /**
     * Emits entries for a window whose package has a stored PackageState. If there is none it
     * returns false and adds nothing. When it returns true it has added at least one entry: either
     * a whole-window entry or, if that entry was skipped because one viewport covers the window,
     * that viewport's own entry.
     */
    private synchronized boolean addStateEntries(WindowInfo activityinfo, List outputlist) {
        boolean foreground, protectediou;
        boolean result = false;
        final String packagename = activityinfo.getComponent().getPackageName();
        PackageState packagestate = (PackageState)this.packageStates.get(packagename);

        if (packagestate != null) {
            if (overrides == null) {
                foreground = false;
                protectediou = false;
            } else {
                foreground = false;
                protectediou = false;
                // Only the first profile whose package matches counts; with no match both flags
                // stay false.
                Iterator iter = overrides.iterator();
                while (true) {
                    if (iter.hasNext()) {
                        AppProfile appprofile = (AppProfile) iter.next();
                        if (appprofile != null) {
                            if ( appprofile.getPackageInfo() != null && packagename.equals(appprofile.getPackageInfo().packageName)) {
                                // Foreground means installed but either not running or not
                                // enabled. Protected means installed and not running, so protected
                                // always implies foreground.
                                foreground = appprofile.isInstalled() && (appprofile.isRunning() == false || appprofile.isEnabled() == false) ? true : false;
                                protectediou = appprofile.isInstalled() && appprofile.isRunning() == false ? true : false;
                                break;
                            } // end if
                        } // end if
                    } // end if
                    else {
                        break;
                    }
                } // end while
            } // end else

            final int id = resolveId(packagename);
            final Integer idwrapped = id;
            final int mappedid = mapId(idwrapped);
            // Both levels depend only on the foreground flag; addDefaultEntry uses its own fixed
            // pair instead.
            final int visible = (foreground == true) ? 160 : 96;
            final int accessible = (foreground == true) ? 160 : 96;


            if (DrabeFenServerDebug.DBG) {
                logger.info(String.format("updateDrabeFenContextInformation(%s, 0x%08x)",
                        new Object[] {
                            activityinfo.getComponent().getClassName(),
                        Integer.valueOf(packagestate.flags)
                } ) );
            }

            // Union of all viewport rectangles, used to decide whether any part of the window is
            // left uncovered.
            Region frameboundsregion = new Region();
            if (packagestate.regions != null) {
                Iterator iter = packagestate.regions.iterator();
                while (iter.hasNext()) {
                    ViewportInfo viewportinfo = (ViewportInfo) iter.next();
                    if (viewportinfo != null && viewportinfo.rect != null) {
                        frameboundsregion.union(viewportinfo.rect);
                    }
                }
            }

            Rect frameboundsrect = activityinfo.getBounds();

            // Missing or empty window bounds fall back to the full size of the default display.
            if (frameboundsrect == null || frameboundsrect.isEmpty()) {
                Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                frameboundsrect = new Rect(0, 0, display.getWidth(), display.getHeight());
            }

            int flags = 0;

            // Region.quickContains is true only when the region is a single rectangle enclosing
            // the window. A window covered by two or more viewports together can therefore still
            // get a whole-window entry carrying the package flags and mask.
            if (!frameboundsregion.quickContains(frameboundsrect)) {
                flags = packagestate.flags;
                addEntry(outputlist,
                        new ContextEntry( mappedid, visible, accessible, flags, packagestate.mask, 0),
                        frameboundsrect );
            }
            if (packagestate.regions != null) {
                Iterator iter = packagestate.regions.iterator();
                while (iter.hasNext()) {
                    ViewportInfo viewportinfo = (ViewportInfo) iter.next();
                    if (viewportinfo != null && viewportinfo.rect != null) {
                        // Bit 0x10000 of the content category is kept only for a protected
                        // package; otherwise, for example, 0x30001 becomes 0x20001.
                        final int contentcat = (protectediou == false) ?
                                            (0xFFFEFFFF & viewportinfo.contentCategory) :
                                            viewportinfo.contentCategory;
                        addEntry(outputlist,
                                new ContextEntry( mappedid, visible, accessible, viewportinfo.applicationCategory, contentcat, 0),
                                viewportinfo.rect);

                    }
                }
            }
            result = true;

        }
        return result;
    }

    /**
     * Here 0x80000000, not 0, means "no entry". It is returned for null activity info, and it also
     * triggers the fallback from the class-name lookup to the package-name lookup.
     */
    public static int defaultFlagsFor(Context context1, ActivityInfo actinf)
    {
        int flags;
        if (actinf == null)
        {
            flags = 0x80000000;
        } else
        {
            flags = defaultFlagsForPackage(context1, actinf.name);
            if (flags == 0x80000000)
                flags = defaultFlagsForPackage(context1, actinf.packageName);
        }
        return flags;
    }

    /**
     * Second flag table, read by addDefaultEntry for the switched hints. Unknown names and the
     * DrabeFenDummyActivity class both give the 0x80000000 sentinel.
     */
    private static int defaultFlagsForPackage(Context context1, String packagename)
    {
        int flags = 0x80000000;
        if ("com.sonyericsson.music".equals(packagename))
            flags = 0x10000;
        else
        if ("com.google.android.apps.maps".equals(packagename))
            flags = 0x10000;
        else
        if ("com.sonyericsson.trackid".equals(packagename))
            flags = 0x10000;
        else
        if ("com.sonyericsson.fmradio".equals(packagename))
            flags = 0x10000;
        else
        if ("com.android.phone".equals(packagename))
            flags = 0x10000;
        else
        if ("com.android.incallui".equals(packagename))
            flags = 0x10000;
        else
        if ("com.android.server.telecom".equals(packagename))
            flags = 0x10000;
        else
        if ("com.sony.snei.mu.phone".equals(packagename))
            flags = 0x10000;
        else
        if ("org.microemu.android.se.appello.lp.WisepilotSE".equals(packagename))
            flags = 0x10000;
        else
        if ("com.android.settings".equals(packagename))
            flags = 0x10000;
        else
        if ("com.sonyericsson.organizer".equals(packagename))
            flags = 0x10000;
        else
        if ("com.sonyericsson.settings".equals(packagename))
            flags = 0x10000;
        else
        if ("com.velnenor.drabefen.manualswitch".equals(packagename))
            flags = 0x10000;
        else
        if ("android".equals(packagename))
            flags = 0x10000;
        else
        if ("com.google.android.googlequicksearchbox".equals(packagename))
            flags = 0x10000;
        else
        if (com.velnenor.drabefen.service.DrabeFenDummyActivity.class.getName().equals(packagename))
            flags = 0x80000000;
        else
        if (com.velnenor.drabefen.vncserver.activity.VNCMobileServer.class.getName().equals(packagename))
            flags = 0x10000;
        return flags;
    }

    /**
     * Asks the resolver for the package's session id. A missing resolver or an
     * ApplicationException both give 0, and 0 stays 0 through mapId.
     */
    private int resolveId(String packagename)
    {
        int id = 0;
        if (resolver != null)
        {
            try
            {
                 id = resolver.getApplicationByPackage(packagename).getSession().getId();
            }
            catch (ApplicationException invalidpackage)
            {
                id = 0;
            }
        }
        return id;
    }

    /**
     * Resets the choice, then walks defaultPackages in order and keeps the first one that owns any
     * activity in the given list, so list order sets priority. If none matches, or the list is
     * empty, the choice stays null and both of those packages get their non-preferred flags.
     */
    public static void choosePreferredPackage(List resolveinfolist)
    {
        preferredPackage = null;
        Iterator iter = defaultPackages().iterator();
        while (iter.hasNext())
        {
            String packagename;
            Iterator iter2;
            // This inner do-while works through the remaining names on its own. It leaves only by
            // return or when the names run out, so the outer while body runs at most once.
            do
            {
                if (!iter.hasNext())
                    break;
                packagename = (String)iter.next();
                iter2 = resolveinfolist.iterator();
                while (iter2.hasNext())
                {
                    ResolveInfo resolveinfo = (ResolveInfo)iter2.next();
                    // Entries without activity info are skipped.
                    if (resolveinfo.activityInfo != null && packagename.equals(resolveinfo.activityInfo.packageName))
                    {
                        preferredPackage = packagename;
                        return;
                    }
                }
            } while (true);
        }
    }

    /**
     * Second source: uses the profile Document of the first override whose package matches the
     * window. The entry is added only when body, info.text, reference and reference.id are all
     * present. Otherwise the method returns false and buildContextList falls through to
     * addDefaultEntry.
     */
    private synchronized boolean addHeadEntry(WindowInfo activityinfo, List list)
    {
        boolean foreground = false, protectediou = false;
        boolean result = false;
        if (overrides != null)
        {
            Document od = null;
            String packageName = activityinfo.getComponent().getPackageName();
            Iterator iter = overrides.iterator();
            do
            {
                if (!iter.hasNext())
                    break;
                AppProfile ap = (AppProfile)iter.next();
                if (ap != null && ap.getPackageInfo() != null && packageName.equals(ap.getPackageInfo().packageName))
                {
                    od = ap.getProfile();
                    // Same foreground and protected rules as in addStateEntries.
                    foreground = ap.isInstalled() && (!ap.isRunning() || !ap.isEnabled());
                    protectediou = ap.isInstalled() && !ap.isRunning();
                    break;
                }
            } while (true);
            if (od != null)
            {
                Body body = od.body;
                if (body != null && body.info != null && body.info.text != null && body.reference != null && body.reference.id != null)
                {
                    Integer packageid = Integer.valueOf(resolveId(packageName));
                    String componentname = activityinfo.getComponent().getClassName();
                    // Both hint words come from hex text in the profile, with 0 for text that
                    // cannot be parsed.
                    int apphints = parseHex(body.info.text);
                    int switchedapphints = parseHex(body.reference.id);

                    // As with viewport content categories, bit 0x10000 survives only for a
                    // protected package.
                    if (!protectediou)
                        switchedapphints &= 0xfffeffff;
                    final int visible = (foreground ? 160 : 96);
                    final int accessible = (foreground ? 160 : 96);
                    if (DrabeFenServerDebug.DBG) {
                        logger.info(String.format("updateDrabeFenContextInformation(%s, 0x%08x)",
                                new Object[] {
                                    componentname,
                                    Integer.valueOf(apphints)
                            } ) );
                    }
                    // Null window bounds become an empty Rect in addEntry; no display-size
                    // fallback is applied here.
                    addEntry(list, new ContextEntry(mapId(packageid), visible, accessible, apphints, switchedapphints, 0), activityinfo.getBounds());
                    result = true;
                }
            }
        }

        return result;
    }

    public static ConnectionInfo resolveGroup(Context context1, ActivityInfo actinf)
    {
        return null;
    }

    /**
     * Rebuilds the entire output from the current window list under the instance lock, so the
     * input setters cannot change state mid-build. Entries follow window order, and
     * addStateEntries may contribute several per window. Returns null when no window list was
     * received or the list is empty, and notifyListeners then skips delivery.
     */
    private synchronized List buildContextList() {
        List output = null;

        if ( activities != null )
        {
            Iterator iter;
            List outputlist = new ArrayList(activities.size());
            iter = activities.iterator();
            while ( iter.hasNext()) {
                final WindowInfo activityinfo = (WindowInfo) iter.next();
                // each entry source is only tried when the previous one produced nothing
                if (!this.addStateEntries(activityinfo, outputlist) && !this.addHeadEntry(activityinfo, outputlist) &&
                        this.addDefaultEntry(activityinfo, outputlist) );
            }
            output = (outputlist.isEmpty() == true) ? null : outputlist;
        }

        return output;
    }

    /**
     * Null-safe comparison with the shared preferred package; while no package is chosen, every
     * name counts as non-preferred.
     */
    private static boolean isPreferred(String packagename)
    {
        return packagename != null && packagename.equals(preferredPackage);
    }

    /**
     * Fallback source that always adds one entry and returns true, using the static flag tables
     * with fixed levels of 128 and 0.
     */
    private boolean addDefaultEntry(WindowInfo displayinfo, List list)
    {
        Integer packageid = Integer.valueOf(resolveId(displayinfo.getComponent().getPackageName()));
        String componentname = displayinfo.getComponent().getClassName();

        ActivityInfo activityinfo = null;
        final int displayid = displayinfo.getDisplayId();
        // When bit 0 of the display id is set, the package manager is not queried. A bare
        // ActivityInfo holding only the class and package names is enough for the flag tables, and
        // the session id stays the one resolved from the component's package.
        if ((displayid & 1) != 0)
        {
            activityinfo = new ActivityInfo();
            activityinfo.name = displayinfo.getComponent().getClassName();
            activityinfo.packageName = displayinfo.getComponent().getPackageName();
        } else
        {
            try
            {
                // On success the flag lookup sees the activity name from the package manager. If
                // the lookup fails the info stays null, so flagsFor gives 0 and defaultFlagsFor
                // gives 0x80000000, and the entry is still added.
                activityinfo = context.getPackageManager().getActivityInfo(displayinfo.getComponent(), 0);
                packageid = Integer.valueOf(
                        stateFor(activityinfo) );
                componentname = activityinfo.name;
            }
            catch (android.content.pm.PackageManager.NameNotFoundException notfound)
            {
                logger.log(Level.SEVERE, "Activity not known, unable to provide up-to-date context information.", notfound);
            }
        }

        final int apphints = flagsFor(context, activityinfo);
        final int switchedapphints = defaultFlagsFor(context, activityinfo);

        if (DrabeFenServerDebug.DBG) {
            logger.info( String.format( "updateDrabeFenContextInformation(%s, 0x%08x)",
                    new Object[] {
                        componentname,
                        Integer.valueOf(apphints)
                } ) );
        }

        final int visible = 128;
        final int accessible = 0;
        addEntry(list, new ContextEntry( mapId(packageid), visible, accessible, apphints, switchedapphints, 0),
                displayinfo.getBounds());
        return true;
    }

    /**
     * Candidates for the preferred package, in priority order; each call builds a fresh list.
     */
    private static List defaultPackages()
    {
        List packages = new ArrayList();
        packages.add("com.google.android.apps.maps");
        packages.add("com.sonyericsson.music");
        return packages;
    }

    /**
     * Reports the first window of the latest list, or null when there is no list or it is empty.
     */
    @Override
    public synchronized WindowInfo getSession() {

        return (this.activities == null) ? null :
                    ((this.activities.size() < 1) ? null : (WindowInfo)this.activities.get(0));
    }

    /**
     * Setting the resolver does not notify listeners; ids resolve through the new manager from the
     * next rebuild on.
     */
    public void setResolver(ApplicationManager applicationmanager) {
        this.resolver = applicationmanager;
    }

    /**
     * Replaces any earlier state for the package. Notification happens after the lock is released,
     * so listeners run without this tracker's lock held.
     */
    public void putPackageState(String packagename, int flags, int mask, List regions) {
        synchronized ( this ) {
            this.packageStates.put(packagename, new PackageState(flags, mask, regions));
        }
        notifyListeners();
    }

    /**
     * The list is kept as given and scanned on every rebuild; null turns off both override
     * lookups.
     */
    public void setOverrides(List overrides) {
        synchronized ( this ) {
            this.overrides = overrides;
        }
        notifyListeners();
    }

    /**
     * Stores the new window list and index, then rebuilds the context list and delivers it.
     */
    @Override
    public void onResult(List activities1, int i) {
        synchronized ( this ) {
            this.activities = activities1;
            this.activeIndex = i;
        }
        notifyListeners();
    }

    /**
     * Does not notify, so the new set applies from the next rebuild.
     */
    public synchronized void setAllowedIds(Set ids) {
        this.allowedIds = ids;
    }

    /**
     * Registers this tracker with the first owner only; later calls are ignored until detach
     * clears it.
     */
    public synchronized void attach(ListenerBase listbaser) {
        if ( this.owner == null ) {
            this.owner = listbaser;
            this.owner.addListener( this );
        }
    }

    /**
     * Null listeners are ignored.
     */
    public synchronized void addListener(ContextListener listener) {
        if ( listener != null ) {
            this.listeners.add( listener );
        }
    }

    /**
     * Builds the list first and delivers nothing when it is null. The listener set is copied under
     * the lock and iterated outside it, so a listener may add or remove listeners during
     * onContextChanged without disturbing this loop. Every listener receives the same list
     * instance.
     */
    public void notifyListeners() {
        final List contextlist = buildContextList();

        if (contextlist != null) {
            HashSet hashset;

            synchronized ( this ) {
                hashset = new HashSet( this.listeners );
            }
            Iterator iter = hashset.iterator();
            while ( iter.hasNext() ) {
                final ContextListener listener = (ContextListener) iter.next();
                listener.onContextChanged( contextlist );
            }
        }
    }

    /**
     * Only the owner that was attached can detach it; any other argument is ignored.
     */
    public synchronized void detach(ListenerBase listbase) {
        if ( (this.owner != null) && ( this.owner == listbase ) ) {
            this.owner.removeListener( this );
            this.owner = null;
        }
    }

    public synchronized void removeListener(ContextListener listener) {
        if ( listener != null ) {
            this.listeners.remove( listener );
        }
    }
}
