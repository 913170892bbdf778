package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseIntArray;

import com.velnenor.drabefen.vncserver.service.CommonApiSampleService;
import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connection to the Common API service, forwarding calls between the service and the
 * device service.
 */
public class ContextServiceClient extends ClientCallback implements ClientListener2 {


    /**
     * The logger.
     */
    private static final Logger logger =
            Logger.getLogger("com.lantarex.sample.commonapiconnection");

    /**
     * Package-private so ContextServiceConnection can unbind through it.
     */
    final Context context;

    /**
     * The bound Common API service, or null if not bound.
     */
    ServiceBinder remoteService = null;

    /**
     * Integer registrations; the service is made visible while this is not empty.
     */
    private final TreeSet integerRegistrations = new TreeSet();

    /**
     * Package name registrations; the service mode is set while this is not empty.
     */
    private final TreeSet stringRegistrations = new TreeSet();

    /**
     * Flag combinations mapped to their value, or -1 if the value is not used.
     */
    private final SparseIntArray keyFlags = new SparseIntArray();

    /**
     * Set when the connection has been disconnected.
     */
    boolean disposed = false;

    /**
     * Device service that receives the calls from the Common API.
     */
    private final TmServerDeviceService deviceService;

    /**
     * Primary input information.
     */
    private BaseRecord primaryInfo = null;

    /**
     * Secondary input information, merged with the primary one.
     */
    private ExtendedRecord secondaryInfo = null;

    /**
     * Connection object passed to bindService.
     */
    private ServiceConnection serviceConnection = new ContextServiceConnection(this);

    /**
     * Allocate a new instance and bind to the Common API service.
     *
     * @param c      the base context used
     * @param holder the device service
     */
    public ContextServiceClient(final Context c,
                                final TmServerDeviceService holder) {
        // Binding starts here, so the connection callback can arrive on another thread before
        // later setup; fields used there are assigned above.
        super();
        this.context = c;
        this.deviceService = holder;
        Intent intent = new Intent(context, CommonApiSampleService.class);
        intent.setAction("com.lantarex.drabefen.android.commonapi.BIND");
        intent.setPackage(context.getPackageName());
        // The service is reachable only after onServiceConnected sets remoteService; until then
        // every forwarding call below is a no-op.
        this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Synchronized protection of all service registration APIs.
     *
     * @param list  list of registrations
     * @param toAdd registration to add, or null
     * @return the service object, if it was the first registration
     */
    private synchronized ServiceBinder addRegistration(final TreeSet list,
                                                       final Object toAdd) {
        // Returns the service only on the empty-to-non-empty transition, so callers act once per
        // first registration; a null entry is ignored.
        ServiceBinder ret = null;
        if (toAdd != null) {
            if (list.isEmpty()) {
                ret = remoteService;
            }
            // A duplicate entry leaves the set unchanged, but would still return the service if
            // the set had been empty.
            list.add(toAdd);
        }
        return ret;
    }

    /**
     * Synchronized protection of all service registration APIs.
     *
     * @param list     list of registrations
     * @param toRemove registration entry to remove
     * @return the service object, if the last registration was removed
     */
    private synchronized ServiceBinder removeRegistration(final TreeSet list,
                                                          final Object toRemove) {
        // Returns the service only when a present entry was removed and the set became empty;
        // removing an absent entry returns null.
        ServiceBinder ret = null;
        if (toRemove != null && list.remove(toRemove)) {
            if (list.isEmpty()) {
                ret = remoteService;
            }
        }
        return ret;
    }


    /**
     * After a new service was found, update it with the current state.
     */
    final void attachToService() {
        // Read once into a local so a concurrent disconnect cannot null it between the check and
        // the calls.
        ServiceBinder svc = remoteService;
        if (svc == null) {
            return;
        }
        // Callback is registered before state is pushed so events arising from that push are not
        // missed.
        svc.registerCallback(this);
        List devs = svc.getDevices();
        deviceService.updateApplicationList(devs);
        pushSubscriptionState();
    }

    /**
     * Push the collected flags and values to the remote service.
     */
    private void pushSubscriptionState() {
        ServiceBinder svc;
        int key;
        int value;
        // A sorted set drops duplicate values and orders them, e.g. values 7, 3, 7 give "3,7".
        TreeSet mimes = null; // set of unique values
        StringBuilder mimeList;
        StringBuilder formatList = null;
        int allowMediaOut = 0;
        int allowMediaIn = 0;
        int allowPhoneOut = 0;
        int allowPhoneIn = 0;

        // extract all state from the synchronized state of the class, under the lock
        synchronized (this) {
            svc = remoteService;
            if (svc == null) {
                return;
            }
            mimes = new TreeSet();
            for (int i = 0; i < keyFlags.size(); i++) {
                key = keyFlags.keyAt(i);
                value = keyFlags.valueAt(i);
                // Bits 0x10 to 0x80 pick the direction; the low two bits (key & 3) are the
                // permission ORed into it. E.g. key 0x12 adds 2 to allowMediaOut.
                if ((key & 0x10) != 0) {
                    allowMediaOut |= key & 3;
                }
                if ((key & 0x20) != 0) {
                    allowMediaIn |= key & 3;
                }
                if ((key & 0x40) != 0) {
                    allowPhoneOut |= key & 3;
                }
                if ((key & 0x80) != 0) {
                    allowPhoneIn |= key & 3;
                }
                // -1 marks entries without a value, set by onRectChanged when flag bit 2 is clear.
                if (value != -1) {
                    mimes.add(value);
                }
            }
            mimeList = new StringBuilder();
            for (Object i : mimes) {
                if (mimeList.length() != 0) {
                    mimeList.append(',');
                }
                mimeList.append(((Integer) i).intValue());
            }
            if (mimeList.length() != 0) {
                // Stays null when no values exist, so the service receives null rather than an
                // empty string.
                formatList = new StringBuilder(mimeList);
            }
        }

        // sync outside the lock
        svc.setFormat(
                new MediaCapabilities(allowMediaOut,
                        allowMediaIn,
                        allowPhoneOut,
                        allowPhoneIn,
                        formatList != null ? new String(formatList) : null));
    }

    /**
     * Merges the primary and secondary information and pushes the result to the service.
     */
    private void pushMergedInfo() {
        ServiceBinder svc;

        // Not synchronized; primaryInfo and secondaryInfo are read without the lock, so concurrent
        // setters can mix values.
        svc = remoteService;
        if (svc != null) {
            String keyboardCode = null;
            String keyboardCodeSec = null;
            String locale = null;
            String localeSec = null;
            int bootButtons = 0;
            int driveButtons = 0;
            int mediaButtons = 0;
            int pfsKeys = 0;
            int touchCaps = 0;
            int touchBox = 0;
            int touchIds = 0;
            int modMask = 0;
            int medSecBits;
            int touchCapsSec;
            if (primaryInfo != null) {
                keyboardCode = primaryInfo.getKeyboardLanguage();
                keyboardCodeSec = primaryInfo.getKeyboardCountry();
                locale = primaryInfo.getUiLanguage();
                localeSec = primaryInfo.getUiCountry();
                bootButtons = primaryInfo.getKnobKeySupport();
                driveButtons = primaryInfo.getDeviceKeySupport();
                mediaButtons = primaryInfo.getMultimediaKeySupport();
                pfsKeys = primaryInfo.getFunctionKeySupport();
                touchCaps = primaryInfo.getTouchSupport();
                // Modifier mask sits in bits 8-15 of pfsKeys, e.g. 0x0301 gives 3.
                modMask = (pfsKeys & 0xff00) >>> 8;
                if ((touchCaps & 0x2) != 0) {
                    // Only when touch bit 0x2 is set: bits 16-23 hold the count minus one and bits
                    // 24-31 the id count, e.g. 0x02040002 gives touchBox 1 and touchIds 2.
                    touchBox = ((touchCaps & 0xff0000) >>> 16) + 1;
                    // The int mask 0xff000000 is negative, but >>> shifts in zeros so the result
                    // stays in 0-255.
                    touchIds = (touchCaps & 0xff000000) >>> 24;
                }
            }
            if (secondaryInfo != null) {
                // Strings from the secondary record replace the primary ones, even when null.
                keyboardCode = secondaryInfo.getKeyboardLanguage();
                keyboardCodeSec = secondaryInfo.getKeyboardCountry();
                locale = secondaryInfo.getUiLanguage();
                localeSec = secondaryInfo.getUiCountry();
                // Button sets are intersected, so only buttons both sides support remain; with no
                // primary record these stay 0.
                bootButtons &= secondaryInfo.getKnobKeySupport();
                driveButtons &= secondaryInfo.getDeviceKeySupport();
                mediaButtons &= secondaryInfo.getMultimediaKeySupport();
                medSecBits = secondaryInfo.getFunctionKeySupport();
                touchCapsSec = secondaryInfo.getTouchSupport();
                pfsKeys &= medSecBits;
                modMask = Math.min(modMask, (medSecBits & 0xff00) >>> 8);
                // Touch is reported only if both records advertise it, and then at the smaller of
                // the two sizes.
                if ((touchCaps & touchCapsSec & 0x2) != 0) {
                    touchBox = Math.min(touchBox, ((touchCapsSec & 0xff0000) >>> 16) + 1);
                    touchIds = Math.min(touchIds, (touchCapsSec & 0xff000000) >>> 24);
                } else {
                    touchBox = 0;
                    touchIds = 0;
                }
            }
            svc.setInputCapabilities(
                    new InputCapabilities(keyboardCode,
                            keyboardCodeSec,
                            locale,
                            localeSec,
                            bootButtons,
                            driveButtons,
                            mediaButtons,
                            modMask,
                            (pfsKeys & 0x1) != 0, // set only if bit 0 is set in both
                            touchBox, touchIds));
        }
    }

    @Override
    public int insertItem(final String str, final String str2,
                                final String str3, final Uri uri,
                                final List list) {
        // Always reports 0 without doing anything.
        return 0;
    }

    @Override
    public void onStarted() {
        ServiceBinder svc = remoteService;
        if (svc != null) {
            svc.release();
        }
    }

    @Override
    public void onStatusChanged(final int modeMask) {
        // The int is boxed into the set, so the same mode value registered twice counts once.
        ServiceBinder svc = addRegistration(integerRegistrations, modeMask);
        if (svc != null)
            svc.setVisible(true);
    }

    @Override
    public void onSizeChanged(int reason, int value) {
        // update the flags parameter, and afterwards submit changes to the remote agent
        synchronized (this) {
            // The key must be the same reason|flags combination that onRectChanged stored;
            // otherwise nothing is removed.
            keyFlags.delete(reason | value);
        }
        pushSubscriptionState();
    }

    @Override
    public void onRectChanged(int reason, int flags, int mime) {
        // update the flags parameter, and afterwards submit changes to the remote agent
        synchronized (this) {
            // Reason and flags are ORed into one key, so distinct pairs with overlapping bits
            // share an entry and the later put wins.
            keyFlags.put(reason | flags,
                    ((flags & 2) == 0)
                            ? -1
                            : mime);
        }
        pushSubscriptionState();
    }

    /**
     * Sends the framebuffer information for the visible area to the service.
     * Missing display dimensions are replaced with default values.
     *
     * @param surface display configuration, may be null
     * @param visible the visible area
     */
    public void sendFramebufferInfo(ClientDisplayConfiguration surface, Rect visible) {
        ServiceBinder svc = remoteService;

        // nothing to send it to
        if (svc == null) {
            return;
        }

        // Framebuffer size always comes from the visible rectangle, not from the display
        // configuration.
        final int surfaceWidth = visible.width();
        final int surfaceHeight = visible.height();
        int dpiX = 0;
        int dpiY = 0;
        int surfaceWidthMm = 0;
        int surfaceHeightMm = 0;
        int dpi = 0;
        float pixelDensity = 0.0f;

        if (surface != null) {

            dpiX = surface.getDpiX();
            dpiY = surface.getDpiY();
            surfaceWidthMm = surface.getWidthMm();
            surfaceHeightMm = surface.getHeightMm();
            dpi = surface.getDpi();
            if (surfaceWidthMm != 0) {
                // Pixels per millimetre from the real width, computed before defaults; stays 0
                // when the width is unknown or defaulted.
                pixelDensity = (float) surfaceWidth / (float) surfaceWidthMm;
            }
        }

        // no display dimensions known, use default values
        if (surfaceWidthMm == 0 || surfaceHeightMm == 0) {
            surfaceWidthMm = 133;
            surfaceHeightMm = 80;
            dpi = 900;
        }

        if (dpi == 0) {
            dpi = 900;
        }

        svc.setApplicationInfo(
                new FramebufferInfo(surfaceWidth,
                        surfaceHeight,
                        surfaceWidth,
                        surfaceHeight,
                        0,
                        0,
                        dpiX,
                        dpiY,
                        surfaceWidthMm,
                        surfaceHeightMm,
                        dpi,
                        pixelDensity));
    }

    /**
     * Sets the secondary information and pushes the merged information to the service.
     *
     * @param caps the secondary information
     */
    public void setSecondaryInfo(ExtendedRecord caps) {
        // Not synchronized; pushMergedInfo reads whatever values are current when it runs.
        secondaryInfo = caps;
        pushMergedInfo();
    }

    /**
     * Sets the primary information and pushes the merged information to the service.
     *
     * @param caps the primary information
     */
    public void setPrimaryInfo(BaseRecord caps) {
        primaryInfo = caps;
        pushMergedInfo();
    }

    @Override
    public void onMessage(ClientInfo clientInfo) {
        ServiceBinder svc = remoteService;
        if (svc != null) {
            svc.setClientInfo(clientInfo);
        }
    }

    /**
     * Maps the status and passes it on to the device service.
     */
    @Override
    public void updateCount(String packageName, int prop) {
        int status = 0;
        // Inverts 0..2 into 3..1; any other value maps to 0.
        switch (prop) {
            case 0:
                status = 3;
                break;
            case 1:
                status = 2;
                break;
            case 2:
                status = 1;
                break;
        }
        try {
            deviceService.onApplicationStatusChanged(packageName, status);
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "applicationStatusUpdate", e);
            // Rethrown after logging so the caller still sees the failure.
            throw e;
        }
    }

    @Override
    public void setRegion(String packageName, int transform, int alpha, int pid) {
    }

    @Override
    public void updateOptions(String packageName, int entry, int finish, Bundle args) {
    }

    @Override
    public void setItems(String packageName, int footprintWidth, int footprintHeight,
                         List points) {
        try {
            deviceService.startVncSession(packageName, footprintWidth, footprintHeight, points);
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "setFramebufferContextInformation", e);
            throw e;
        }
    }

    @Override
    public void setFlag(String packageName, boolean reserve) {
    }

    @Override
    public void setIndices(String packageName, int[] indices) {
        try {
            deviceService.updateRtpChannel(packageName, indices);
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "setAudioContextInformation", e);
            throw e;
        }
    }

    /**
     * Passes each entry of the map on to the service.
     *
     * @param keys map of integer keys to integer values
     */
    public void applyFlagMap(Map keys) {
        ServiceBinder svc = remoteService;
        if (svc == null || keys == null) {
            return;
        }
        Set<Map.Entry> s = keys.entrySet();
        for (Map.Entry i : s) {
            // Keys and values must be Integer or this throws ClassCastException partway, leaving
            // earlier entries applied.
            Integer srcId = (Integer) i.getKey();
            Integer keyCode = (Integer) i.getValue();
            svc.setRegion(srcId, keyCode, false);
        }
    }

    /**
     * Applies the audio and drive mode bits of the given flags to the service.
     *
     * @param flags bit mask of flags
     */
    public void applyFlags(int flags) {
        boolean oflag;
        ServiceBinder svc = remoteService;
        if (svc == null) {
            return;
        }
        // Either bit of 0x30000 triggers the call; audio is enabled only when both bits are set,
        // e.g. 0x10000 disables it.
        if ((flags & 0x30000) != 0) {
            oflag = (flags & 0x30000) == 0x30000;
            svc.setAudioEnabled(oflag);
        }
        // Same rule for drive mode with bits 0xc0.
        if ((flags & 0xc0) != 0) {
            oflag = (flags & 0xc0) == 0xc0;
            svc.setDriveMode(oflag);
        }
    }

    /**
     * Call this method to specify the pixel format being sent
     * to the client.
     *
     * @param pixelFormatWrapper PixelFormat wrapper, null clears the pixel format
     */
    public void setApplicationDetails(PixelFormat3 pixelFormatWrapper) {
        ServiceBinder svc = remoteService;
        if (svc == null) {
            return;
        }
        if (pixelFormatWrapper == null) {
            svc.setPixelFormat((PixelFormat2) null);
        } else {
            svc.setPixelFormat(new PixelFormat2(pixelFormatWrapper.getStorageBits(),
                    pixelFormatWrapper.getBitsPerPixel(),
                    pixelFormatWrapper.getRedMask(),
                    pixelFormatWrapper.getGreenMask(),
                    pixelFormatWrapper.getBlueMask()));
        }
    }

    @Override
    public boolean registerListener(AppProfile aw) {
        boolean success = false;
        try {
            // A package unknown to the list is passed on unchanged to addApplication.
            success = deviceService.addApplication(
                    deviceService.getAppList().getApplicationByPackage(aw.getPackageInfo().packageName));
        } catch (ApplicationException e) {
            success = false;
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "isAppAdvertisedAsCertified", e);
            throw e;
        }
        return success;
    }

    /**
     * Launches the application with the given name.
     *
     * @param deviceIdentifier name of the application
     * @return true if the service accepted the call
     */
    @Override
    public boolean canLaunch(final String deviceIdentifier) {
        ServiceBinder svc;
        boolean ret = false;

        // Reads under the lock so the reference is consistent with disconnect; the remote call
        // happens outside it.
        synchronized (this) {
            if (remoteService == null) {
                return ret;
            }
            svc = remoteService;
        }
        try {
            svc.openSession(deviceIdentifier);
            ret = true;
        } catch (ApiException e) {
            logger.log(
                    Level.WARNING,
                    "Unable to launch application with name "
                            + deviceIdentifier
                            + "("
                            + CommonApiErrors.describeError(e.errorCode)
                            + ")", e);
        }
        return ret;
    }

    /**
     * Terminates the application with the given name.
     *
     * @param deviceIdentifier name of the application
     * @return true if the service accepted the call
     */
    @Override
    public boolean isBlocked(String deviceIdentifier) {
        ServiceBinder svc;
        boolean ret = false;
        synchronized (this) {
            if (remoteService == null) {
                return ret;
            }
            svc = remoteService;
        }
        try {
            svc.closeSession(deviceIdentifier);
            ret = true;
        } catch (ApiException e) {
            logger.log(Level.WARNING,
                    "Unable to terminate application with name "
                            + deviceIdentifier
                            + "("
                            + CommonApiErrors.describeError(e.errorCode)
                            + ")", e);
        }
        return ret;
    }

    @Override
    public boolean evaluateState(boolean open, boolean reserve) {
        try {
            return deviceService.sendVncCommand(open, reserve);
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "setMicrophoneOpen", e);
            throw e;
        }
    }

    /**
     * Passes the status and area of an application on to the service.
     *
     * @param packageName the package name
     * @param status      the new status
     * @return true if the service accepted the call
     */
    public boolean startApplicationIn(String packageName, int status,
                                      Rect visible) {
        ServiceBinder svc = remoteService;
        if (svc == null) {
            return false;
        }
        return svc.startActionInRect(packageName, status, visible);
    }

    /**
     * Passes the status of an application on to the service; a status of 0 is
     * handled by a separate call.
     *
     * @param req    package name of the application
     * @param status setting
     * @return true if the service accepted the call
     */
    public boolean queryFlag(String req, int status) {
        ServiceBinder svc = remoteService;
        if (svc == null) {
            return false;
        }
        // Status 0 routes to a different service method than non-zero statuses.
        return status != 0
                ? svc.startAction(req, status)
                : svc.isDeviceActive(req);
    }

    /**
     * Passes the given name on to the service.
     *
     * @param device the name to pass on
     */
    public void setClientIdentifier(String device) {
        ServiceBinder svc = remoteService;
        if (svc == null) {
            return;
        }
        svc.removeDevice(device);
    }

    @Override
    public void unregisterListener(AppProfile aw) {
        try {
            deviceService.onApplicationAdded(aw);
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "applicationAdded", e);
            throw e;
        }
    }

    @Override
    public void detachListener(AppProfile aw) {
        try {
            deviceService.onApplicationRemoved(aw);
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "applicationRemoved", e);
            throw e;
        }
    }

    @Override
    public boolean hasEntry(String deviceIdentifier, int presses) {
        return false;
    }

    @Override
    public void removeEntry(String deviceIdentifier, int presses) {
    }

    @Override
    public boolean isValidRange(String deviceIdentifier, int start, int end) {
        return false;
    }

    @Override
    public boolean checkAccess(String deviceIdentifier, int start, int end) {
        return false;
    }

    @Override
    public void removeRange(String deviceIdentifier, int start, int end) {
    }

    /**
     * @return the list from the service, or null if not bound
     */
    public List getApplicationList() {
        ServiceBinder svc;
        synchronized (this) {
            svc = remoteService;
        }
        return svc == null ? null : svc.getDevices();
    }

    @Override
    public void releaseListener(AppProfile aw) {
        try {
            deviceService.onApplicationChanged(aw);
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "applicationInfoUpdated", e);
            throw e;
        }
    }

    @Override
    public void onPackageAdded(String packageName) {
        ServiceBinder svc;
        svc = addRegistration(stringRegistrations, packageName);
        if (svc != null)
            svc.setMode(1);
    }

    @Override
    public void onPackageRemoved(String packageName) {
        ServiceBinder svc;
        svc = removeRegistration(stringRegistrations, packageName);
        if (svc != null)
            svc.setMode(0);
    }

    @Override
    public void onModeChanged(final int modeMask) {
        ServiceBinder svc = removeRegistration(integerRegistrations, modeMask);
        if (svc != null)
            svc.setVisible(false);
    }

    @Override
    public void onStopped() {
        ServiceBinder svc = remoteService;
        if (svc != null) {
            svc.disconnect();
        }
    }

    /**
     * Passes a code and its value on to the service.
     *
     * @param code  the code
     * @param press the value
     */
    public void sendKeyState(int code, int press) {
        ServiceBinder svc = remoteService;
        if (svc == null) {

            return;
        }
        svc.setRegion(code, press, false);
    }

    public void disconnect() {
        ServiceBinder svc;
        // Clearing and flagging under the same lock as onServiceConnected ensures a late
        // connection sees disposed and unbinds itself.
        synchronized (this) {
            svc = remoteService;
            remoteService = null;
            disposed = true;
        }
        // Unbinds only if a service was attached; if binding had not completed, the connection
        // callback performs the unbind.
        if (svc != null) {
            svc.unregisterCallback(this);
            context.unbindService(serviceConnection);
        }
    }

}
