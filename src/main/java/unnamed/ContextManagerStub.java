/*
 * Per-package context manager. The client declares its audio and framebuffer context, and the host
 * later tells it when audio or framebuffer output is blocked or unblocked. The two set methods
 * store whether the client wants each kind of notification and forward category data to the
 * controller, filling missing categories from the package's profile found in the session. The
 * notify methods deliver only when the matching flag is set and report whether the client was
 * reached; a RemoteException is handled as binder death.
 */
package unnamed;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.drabefen.android.commonapi.IContextListener;
import com.drabefen.android.commonapi.IContextManager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class ContextManagerStub extends IContextManager.Stub
                         implements IBinder.DeathRecipient {

    private final CommonApiService owner;
    private final String packageName;
    private final IContextListener listener;
    /**
     * Set by the set*ContextInformation calls; these flags gate the framebuffer and audio
     * notifications respectively.
     */
    private boolean framebufferEnabled = false;
    private boolean audioEnabled = false;

    ContextManagerStub(
        CommonApiService creator,
        String pkgName,
        IContextListener remoteListener
    ) {
        owner = creator;
        packageName = pkgName;
        listener = remoteListener;
    }

    /**
     * Reads a hexadecimal string with an optional 0x prefix; for example, "0x1A" gives 26. Parsing
     * as a long and then casting keeps the low 32 bits, so "FFFFFFFF" gives -1, and malformed text
     * gives 0. The argument must not be null, which both callers check before calling.
     */
    private int parseHex(String inStr) {
        int result = 0;
        try {
            if (inStr.startsWith("0x")) {
                inStr = inStr.substring(2);
            }
            result = (int) Long.parseLong(inStr, 16);
        } catch (java.lang.NumberFormatException e) {
            // Invalid input yields 0.
        }

        return result;
    }

    /**
     * Fires only when the last setFramebufferContextInformation call enabled framebuffer
     * notifications; unlike the other notify methods, it reports no result.
     */
    void notifyFramebufferUnblocked() {
        if (listener != null && framebufferEnabled) {
            try {
                listener.onFramebufferUnblocked();
            } catch (RemoteException e) {
                binderDied();
            }
        }
    }

    /**
     * Returns true only when audio notifications are enabled and the callback went through; false
     * covers no listener, audio not active, or a dead client.
     */
    boolean notifyAudioBlocked(int remoteDisplays) {
        if (listener != null && audioEnabled) {
            try {
                listener.onAudioBlocked(remoteDisplays);
                return true;
            } catch (RemoteException e) {
                binderDied();
            }
        }
        return false;
    }

    /**
     * The blocked region is sent as a Bundle built from the Rect, with the same enable and result
     * rules as the audio methods.
     */
    boolean notifyFramebufferBlocked(int displays, Rect region) {
        if (listener != null && framebufferEnabled) {
            try {
                listener.onFramebufferBlocked(
                    displays,
                    ParcelUtils.rectToBundle(region)
                );
                return true;
            } catch (RemoteException e) {
                binderDied();
            }
        }
        return false;
    }

    boolean notifyAudioUnblocked() {
        if (listener != null && audioEnabled) {
            try {
                listener.onAudioUnblocked();
                return true;
            } catch (RemoteException e) {
                binderDied();
            }
        }
        return false;
    }

    @Override
    public void binderDied() {
        owner.onContextBinderDied(packageName, true);
    }

    /**
     * Stores whether audio notifications are wanted, then passes the audio categories to the
     * controller.
     */
    @Override
    public void setAudioContextInformation(
        boolean sourceProfile,
        int[] categories,
        boolean activeAudio
    ) {
        CommonApiController controller =
            owner.getHost().getController();

        audioEnabled = activeAudio;
        // With sourceProfile set, null or empty categories are replaced by a single value from the
        // profile's credentials.user field; without it, the controller receives null categories.
        if (sourceProfile) {
            // The profile should be used as a fall back when the parameter
            // is null or when an empty array is passed
            if (categories == null || categories.length == 0) {
                // Starts as {0} so that a missing entry, profile, body or field still yields one
                // category of 0. For example, a user value of "0x1F" gives {31}.
                int[] oldCategories = new int[] { 0 };
                AppProfile app =
                    owner.getHost().getSession().findEntry(packageName);
                Document profile = app != null ?
                    app.getProfile() : null;
                Body body = profile != null ? profile.body : null;
                if (body != null && body.credentials != null
                    && body.credentials.user != null) {
                    oldCategories[0] = parseHex(
                        body.credentials.user
                    );
                }
                categories = oldCategories;
            }
        } else {
            // Discards any categories the client passed when the profile is not the source.
            if (categories != null) {
                categories = null;
            }
        }
        controller.setIndices(
            packageName,
            categories
        );
    }

    /**
     * Stores whether framebuffer notifications are wanted, then sends the client's regions, with
     * the profile's default categories, to the controller.
     */
    @Override
    public void setFramebufferContextInformation(
        @SuppressWarnings("rawtypes") List regions,
        boolean activeFramebuffer
    ) {
        CommonApiController controller = owner.getHost().getController();
        framebufferEnabled = activeFramebuffer;

        // The defaults stay 0 when the package has no profile or the fields are missing, and a 0
        // default never replaces a region's category below.
        int defaultInfo = 0;
        int defaultReference = 0;
        AppProfile app = owner.getHost().getSession().findEntry(packageName);
        Document profile = app != null ?
            app.getProfile() : null;
        Body body = profile != null ? profile.body : null;
        if (body != null) {
            if (body.info != null && body.info.text != null) {
                defaultInfo = parseHex(body.info.text);
            }
            if (body.reference != null && body.reference.id != null) {
                defaultReference = parseHex(body.reference.id);
            }
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        List items = new LinkedList();
        if (regions != null && !regions.isEmpty()) {
            Iterator it = regions.iterator();
            while (it.hasNext()) {
                // Bundles for which fromBundle returns null are skipped.
                ViewportInfo v = ViewportInfo.fromBundle(
                    (Bundle) it.next()
                );
                if (v == null) {
                    continue;
                }

                // A region is copied only when one of its categories is 0 and the matching default
                // is nonzero; each category is filled independently. For example, application 0
                // and content 5 with defaults 3 and 9 becomes application 3 and content 5.
                if ((v.applicationCategory == 0
                    && defaultInfo != 0) ||
                    (v.contentCategory == 0
                    && defaultReference != 0)) {
                    // If the region didn't declare the categories, then
                    // we must use the ones declared in the profile
                    items.add(new ViewportInfo(
                        v.rect,
                        v.applicationCategory != 0 ?
                            v.applicationCategory :
                            defaultInfo,
                        v.contentCategory != 0 ?
                            v.contentCategory :
                            defaultReference));
                } else {
                    items.add(v);
                }
            }
            // If every bundle was skipped, the controller gets null, while a null or empty regions
            // argument leaves an empty list.
            if (items.isEmpty()) {
                items = null;
            }
        }
        // The defaults are passed even when items is empty or null.
        controller.sendDataObjectList(
            packageName,
            defaultInfo,
            defaultReference,
            items
        );
    }

    @Override
    public void unregister() {
        owner.onContextBinderDied(packageName, false);
    }
}
