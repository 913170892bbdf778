/*
 * Represents an app described by an AppProfile and its parsed descriptor, for listing and
 * launching through the host. setTarget turns the descriptor's section into allow-list details,
 * which then decide getFlags. The descriptor body supplies the title, priority, type and extra
 * metadata fields. Launch and access decisions go to the host's ClientListener2 callbacks, and
 * isDisabled compares comma-separated token lists from the descriptor's Android native element
 * with the device SDK level.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Logger;

public class DrabeFenAppInfo extends BaseAppInfo
{
    private static final Logger LOG3;
    /**
     * The device SDK level as a decimal string, matched as a token by isDisabled.
     */
    private static String sdkVersion;
    /**
     * Null when the profile has none; the descriptor-based getters then fall back or return 0.
     */
    private Document descriptor;
    private Context appContext;
    protected final PackageManager packageManager;
    protected AppProfile target;
    protected Drawable icon;
    protected String address;

    static {
        LOG3 = Logger.getLogger("com.lantarex.drabefen.vnc");
        DrabeFenAppInfo.sdkVersion = Integer.toString(Build.VERSION.SDK_INT);
    }

    public DrabeFenAppInfo(final AppProfile target, final PackageManager packageManager, final ActivityManager activityManager, final AppHost appHost) {
        super(appHost);
        this.packageManager = packageManager;
        this.appContext = appHost.getContext().getApplicationContext();
        this.setTarget(target);
        // Status 1 when the first matching task is the front one, 2 when it lies further back;
        // otherwise unchanged.
        final List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(200);
        for (final ActivityManager.RunningTaskInfo runningTaskInfo : runningTasks) {
            if (runningTaskInfo.numRunning > 0 && runningTaskInfo.topActivity.getPackageName().equals(this.target.getPackageInfo().packageName)) {
                if (runningTasks.indexOf(runningTaskInfo) == 0) {
                    this.setStatus(1);
                    break;
                }
                this.setStatus(2);
                break;
            }
        }
    }

    private void recordOtherAppLaunch() {
        GaDataClient.incrementData(this.appContext, "ga_launch_other_app");
    }

    /**
     * Looks the name up in the other package's string resources. Returns null when no such
     * resource exists, and throws when the package itself is missing.
     */
    private static String getStringResource(final PackageManager packageManager, final String packageName, final String name) throws PackageManager.NameNotFoundException {
        final Resources resourcesForApplication = packageManager.getResourcesForApplication(packageName);
        final int identifier = resourcesForApplication.getIdentifier(name, "string", packageName);
        return (identifier == 0) ? null : resourcesForApplication.getString(identifier);
    }

    /**
     * First element whose text is "Android" and whose source is "Native"; null when there is none
     * or no descriptor.
     */
    private Element findAndroidNativeEntry() {
        List elements;
        if (this.descriptor != null) {
            elements = this.descriptor.elements;
        }
        else {
            elements = null;
        }
        if (elements != null && elements.size() > 0) {
            for (final Object next : elements) {
                if (((Element)next).text == null || !((Element)next).text.equals("Android") || ((Element)next).source == null || !((Element)next).source.equals("Native")) {
                    continue;
                }
                return (Element)next;
            }
        }
        return null;
    }

    @Override
    public String buildLaunchUri(final int id, final ConnectionState connectionState, final String clientAddress, final String serverAddress) {
        // Null when the host has no callbacks or refuses the launch. The launch is recorded
        // whenever callbacks exist, even if refused, but the address is stored only when the
        // launch is allowed.
        String string = null;
        final ClientListener2 listener = this.getHost().getCallbacks();
        if (listener != null) {
            this.recordOtherAppLaunch();
            if (listener.canLaunch(this.target.getPackageInfo().packageName)) {
                this.address = serverAddress;
                string = this.getLabel() + "://" + this.address + ":" + 5959;
            }
        }
        return string;
    }

    @Override
    public boolean checkAccess(final int id, final ConnectionState connectionState) {
        final ClientListener2 listener = this.getHost().getCallbacks();
        return listener != null && listener.isBlocked(this.target.getPackageInfo().packageName);
    }

    /**
     * Rebuilds the details from scratch. They are built only for an installed target whose
     * descriptor has a section, and kept only if some entry ends up with a non-empty label or
     * value.
     */
    public void setTarget(final AppProfile target) {
        boolean hasDetails = false;
        this.target = target;
        this.descriptor = this.target.getProfile();
        this.setDetails(null);
        if (this.descriptor != null) {
            final ItemGroup section = this.descriptor.section;
            if (section != null && this.target.isInstalled()) {
                final ConnectionInfo details = new ConnectionInfo();
                try {
                    // Reads the UUID from the section name after its first five characters; a
                    // shorter or malformed name leaves uuid null and is only logged when the debug
                    // flag is set.
                    details.uuid = ((section.name != null) ? UUID.fromString(section.name.substring(5)) : null);
                }
                catch (IndexOutOfBoundsException ex) {
                    if (DrabeFenServerDebug.DBG) {
                        DrabeFenAppInfo.LOG3.info("Invalid appUUID: " + section.name);
                    }
                }
                catch (NullPointerException ex2) {
                    if (DrabeFenServerDebug.DBG) {
                        DrabeFenAppInfo.LOG3.info("Invalid appUUID: " + section.name);
                    }
                }
                catch (IllegalArgumentException ex3) {
                    if (DrabeFenServerDebug.DBG) {
                        DrabeFenAppInfo.LOG3.info("Invalid appUUID: " + section.name);
                    }
                }
                details.label = section.description;
                details.list = new Vector<AllowEntry>();
                for (final Item item : (section.items != null) ? (List<Item>) section.items : new Vector<Item>()) {
                    final AllowEntry allowEntry = new AllowEntry();
                    details.list.add(allowEntry);
                    allowEntry.key = item.key;
                    // A DEVELOPER key in any letter case becomes "CCC" when the target is valid.
                    if (item.key != null && item.key.toUpperCase(Locale.ENGLISH).equals("DEVELOPER") && this.target.isValid()) {
                        allowEntry.key = "CCC";
                    }
                    // For a running target the value falls back to the item's label when empty,
                    // and the label is blanked. An enabled target then blanks both, so every entry
                    // is empty, hasDetails stays false and getAllowList returns null.
                    if (this.target.isRunning()) {
                        if (item.value != null && !item.value.isEmpty()) {
                            allowEntry.value = item.value;
                        }
                        else {
                            allowEntry.value = item.label;
                        }
                        allowEntry.label = "";
                    }
                    else {
                        allowEntry.label = item.label;
                        allowEntry.value = item.value;
                    }
                    if (this.target.isEnabled()) {
                        allowEntry.label = "";
                        allowEntry.value = "";
                    }
                    if (item.values != null) {
                        allowEntry.values = new Vector<String>(item.values);
                    }
                    if (item.notes != null) {
                        allowEntry.notes = new Vector<String>(item.notes);
                    }
                    hasDetails |= (!TextUtils.isEmpty((CharSequence)allowEntry.label) || !TextUtils.isEmpty((CharSequence)allowEntry.value));
                }
                if (hasDetails) {
                    this.setDetails(details);
                }
            }
        }
    }

    /**
     * True when token is a whole entry of a comma-separated list with no spaces. For example, "30"
     * in "29,30" is found at index 3, preceded by a comma and ending the list, so true; in "300"
     * the next character is '0', so false. Null or empty inputs give false.
     */
    public boolean containsToken(final String token, final String list) {
        if (list != null && list.length() != 0 && token != null) {
            final int index = list.indexOf(token);
            if (index != -1 && (index == 0 || list.charAt(index - 1) == ',') && (token.length() + index == list.length() || list.charAt(index + token.length()) == ',')) {
                return true;
            }
        }
        return false;
    }

    @Override
    public short getFlags() {
        // The choice follows setTarget, which keeps details only when some entry has a label or
        // value.
        return (short)((this.getAllowList() != null) ? 160 : 96);
    }

    public boolean isRestricted() {
        return this.target == null || !this.target.isInstalled() || (this.target.isRunning() && this.target.isEnabled());
    }

    public boolean isPartiallyRestricted() {
        return this.target == null || !this.target.isInstalled() || this.target.isRunning();
    }

    @Override
    public String getPackageName() {
        return (this.target != null) ? this.target.getPackageInfo().packageName : "<unknown>";
    }

    @Override
    public String getComponentName() {
        // Lookup order is the package's named string resource, then the descriptor body title,
        // then the application label, then the package name if the label lookup throws. A missing
        // package only skips the first step.
        String s;
        try {
            s = getStringResource(this.packageManager, this.target.getPackageInfo().packageName, "com.drabefen.app.certificate.name");
            if (s != null) {
                return s;
            }
        }
        catch (PackageManager.NameNotFoundException ex4) {}
        Body body = null;
        if (this.descriptor != null) {
            body = this.descriptor.body;
        }
        if (body != null && body.title != null) {
            s = body.title;
        }
        else {
            try {
                s = this.packageManager.getApplicationLabel(this.target.getPackageInfo().applicationInfo).toString();
            }
            catch (Exception ex5) {
                s = this.getPackageName();
            }
        }
        return s;
    }

    @Override
    public int getPriority() {
        if (this.descriptor != null) {
            final Body body = this.descriptor.body;
            if (body != null && body.info != null) {
                try {
                    // Long.decode accepts decimal, 0x or # hex, and leading-zero octal. Values 1
                    // to 4294967295 are cast to int, so "0xFFFFFFFF" gives -1. Zero, negatives,
                    // larger values and unparsable text give 0.
                    final Long decode = Long.decode(body.info.text);
                    if (decode > 0L && decode <= 4294967295L) {
                        return (int)(long)decode;
                    }
                }
                catch (NumberFormatException ex) {}
            }
        }
        return 0;
    }

    @Override
    public int getType() {
        if (this.descriptor != null) {
            final Body body = this.descriptor.body;
            if (body != null && body.reference != null) {
                try {
                    final Long decode = Long.decode(body.reference.id);
                    if (decode > 0L && decode <= 4294967295L) {
                        // Decodes like getPriority. A partially restricted target has bit 0x10000
                        // cleared, so "0x10001" yields 1 instead of 65537.
                        return (int)(long)(this.isPartiallyRestricted() ? (decode & 0xFFFFFFFFFFFEFFFFL) : decode);
                    }
                }
                catch (NumberFormatException ex) {}
            }
        }
        return 0;
    }

    @Override
    public AppConfig getMetadata() {
        // Without a descriptor body, the subtitle, code and summary are left as the base metadata
        // has them.
        final AppConfig metadata = super.getMetadata();
        if (this.descriptor != null) {
            final Body body = this.descriptor.body;
            if (body != null) {
                metadata.subtitle = body.subtitle;
                metadata.code = body.code;
                metadata.summary = body.summary;
            }
        }
        return metadata;
    }

    public boolean isLaunchable() {
        return this.target == null || !this.target.isInstalled() || this.target.isEnabled();
    }

    public String getProfile() {
        return (this.target == null) ? null : this.target.getPackageName();
    }

    @Override
    public Drawable getIcon() {
        if (this.icon == null) {
            // Prefers the activity that handles this launch action in the package, else the first
            // activity in the package info. The icon comes from that activity, or from its
            // application when the activity has none, and is cached.
            final Intent intent = new Intent("com.drabefen.android.app.LAUNCH");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setPackage(this.getPackageName());
            ActivityInfo resolveActivityInfo = intent.resolveActivityInfo(this.packageManager, 0);
            if (resolveActivityInfo == null) {
                resolveActivityInfo = this.target.getPackageInfo().activities[0];
            }
            if (resolveActivityInfo.icon == 0) {
                this.icon = resolveActivityInfo.applicationInfo.loadIcon(this.packageManager);
            }
            else {
                this.icon = resolveActivityInfo.loadIcon(this.packageManager);
            }
        }
        return this.icon;
    }

    @Override
    public byte[] getCertificate() {
        return this.target.getIconBytes();
    }

    @Override
    public String getAllowedPackages() {
        return this.target.getVersion();
    }

    @Override
    public String getVendor() {
        final Element androidNativeEntry = this.findAndroidNativeEntry();
        return (androidNativeEntry == null) ? null : androidNativeEntry.tag;
    }

    @Override
    public String getUrl() {
        final Element androidNativeEntry = this.findAndroidNativeEntry();
        return (androidNativeEntry == null) ? null : androidNativeEntry.language;
    }

    @Override
    public boolean isDisabled() {
        final String vendor = this.getVendor();
        // True when the vendor list names the device SDK level or the URL list holds the "Native"
        // token; a null list never matches.
        return this.containsToken(DrabeFenAppInfo.sdkVersion, vendor) || this.containsToken("Native", this.getUrl());
    }
}
