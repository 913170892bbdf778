/*
 * Receives protocol callbacks from the client session and turns them into state changes on the
 * shared VncServerService, replies sent back through service.session, and listener notifications
 * built from the small dispatch classes. The session lifecycle runs through onOpen (connecting),
 * onWarning (accept, new ConnectionHolder, orientation limit 0), onIdle (running) and onClose
 * (teardown, then restart or stop once no sessions remain), while onFailure and onCode handle
 * errors. During a session, onCommand, onEvent, onMap, onSwap and onSize negotiate configuration,
 * event mappings and device status, and some of them disconnect when a reply cannot be sent.
 * Orientation changes arrive through onPrimaryStatus and are matched against any requested
 * rotation.
 */
package unnamed;

import android.content.res.Configuration;
import android.graphics.Rect;

import com.velnenor.drabefen.service.DrabeFenServerDebug;
import com.velnenor.drabefen.vncserver.service.VncServerService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class VncServerEventHandler
extends AbstractEventListener
implements RectCallback {

    /**
     * Service whose state, helpers and session every active callback reads or changes;
     * DisplayConfigUpdatedDispatch also reads it through this field.
     */
    final VncServerService service;

    private VncServerEventHandler(VncServerService vncServerService) {
        this.service = vncServerService;
    }

    public VncServerEventHandler(VncServerService vncServerService, ErrorNotifier errorNotifier) {
        this(vncServerService);
    }

    @Override
    public void onReset() {
        // Asks the display controller to reset its blocking state when the session requests a
        // reset.
        VncServerService.getDisplayController(this.service).resetBlocking();
    }

    /**
     * Recomputes the device orientation, then either keeps the display controller in step when no
     * rotation was requested, or checks whether a requested rotation has now completed.
     */
    @Override
    public void onPrimaryStatus(int orientation) {
        int deviceOrientation;
        boolean rotationDone;
        int requestedOrientation;
        if (DrabeFenServerDebug.DBG) {
            VncServerService.getLogger().info(String.format("displayOrientationChangedCb: %d", orientation));
        }
        // The orientation argument is only logged; the stored device orientation comes from the
        // current resources configuration instead.
        Configuration configuration = this.service.getResources().getConfiguration();
        if (DrabeFenServerDebug.DBG) {
            VncServerService.getLogger().info("Configuration.orientation: " + configuration.orientation);
        }
        // Configuration.orientation 2 is Android's ORIENTATION_LANDSCAPE and is stored as device
        // orientation 0; portrait and undefined both become 1.
        if (configuration.orientation == 2) {
            VncServerService.setDeviceOrientation(this.service, 0);
        } else {
            VncServerService.setDeviceOrientation(this.service, 1);
        }
        // -1 means no rotation was requested
        if (VncServerService.getRequestedOrientation(this.service) == -1) {
            // With no rotation requested, an orientation callback on a running session that has
            // already received the client event configuration ends the connection unless rotation
            // is allowed.
            if (VncServerService.getServerState(this.service).isRunning() && VncServerService.getConnectionHolder(this.service) != null && VncServerService.getConnectionHolder(this.service).eventConfigReceived && !VncServerService.isRotationAllowed(this.service)) {
                VncServerService.disconnect(this.service);
            }
            // Passes false because this orientation did not come from a requested rotation.
            VncServerService.getDisplayController(this.service).setCurrentOrientation(VncServerService.getDeviceOrientation(this.service), false);
            return;
        }
        deviceOrientation = VncServerService.getDeviceOrientation(this.service);
        requestedOrientation = VncServerService.getRequestedOrientation(this.service);
        rotationDone = false;
        // A rotation counts as done only when the device now reports the requested orientation;
        // for example, with 0 requested, landscape gives true while portrait (1) leaves the
        // request pending.
        if (deviceOrientation == requestedOrientation) {
            rotationDone = true;
        }
        deviceOrientation = VncServerService.getDeviceOrientation(this.service);
        // The applied orientation and the display controller are updated even when the requested
        // orientation has not been reached yet.
        VncServerService.setAppliedOrientation(this.service, deviceOrientation);
        VncServerService.getDisplayController(this.service).setCurrentOrientation(VncServerService.getDeviceOrientation(this.service), rotationDone);
        if (rotationDone) {
            // Resetting the request to -1 makes later orientation callbacks take the no-request
            // branch above.
            VncServerService.setRequestedOrientation(this.service, -1);
            try {
                // A deferred check fails the connection here when the device status was not
                // accepted; the pending flag is then cleared whether or not a disconnect happened.
                if (VncServerService.isRotationCheckPending(this.service) && !VncServerService.isDeviceStatusAccepted(this.service)) {
                    VncServerService.disconnect(this.service);
                }
                VncServerService.setRotationCheckPending(this.service, false);
                return;
            }
            catch (Exception exception) {
                if (DrabeFenServerDebug.DBG_INSECURE) {
                    VncServerService.getLogger().log(Level.SEVERE, "Unable to respond to framebuffer blocking notification or device status after successful reorientation", exception);
                } else {
                    VncServerService.getLogger().log(Level.SEVERE, "Unable to respond to framebuffer blocking notification or device status after successful reorientation " + exception.getClass().getSimpleName());
                }
                // Any exception while finishing the rotation check stops the session outright.
                this.service.session.stop();
                return;
            }
        }
    }

    @Override
    public void onSize(int eventCode, int mappedCode) {
        VncServerService.notifyListeners(this.service, new EventMappingAddedDispatch(this, eventCode, mappedCode));
        if (DrabeFenServerDebug.DBG) {
            VncServerService.getLogger().info(String.format("mlEventMappingRequestReceived: %d=>%d", eventCode, mappedCode));
        }
        try {
            Map map = this.service.session.getOptions();
            // The options are copied before the pair is added, so the map returned by getOptions
            // is not modified; an existing entry for eventCode is replaced by the new mapped code.
            HashMap<Integer, Integer> hashMap = new HashMap<Integer, Integer>(map);
            hashMap.put(eventCode, mappedCode);
            this.service.session.setOptions(hashMap);
        }
        catch (ProtocolException2 protocolException) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                VncServerService.getLogger().log(Level.WARNING, "Couldn't apply event mapping", protocolException);
            } else if (DrabeFenServerDebug.DBG) {
                VncServerService.getLogger().log(Level.WARNING, "Couldn't apply event mapping: " + protocolException.cause);
            }
        }
        try {
            // Unlike the merge, a failure to send this reply ends the connection.
            this.service.session.setRate(eventCode);
            return;
        }
        catch (ProtocolException2 protocolException) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                VncServerService.getLogger().log(Level.SEVERE, "Couldn't reply to event mapping message - disconnecting", protocolException);
            } else if (DrabeFenServerDebug.DBG) {
                VncServerService.getLogger().log(Level.SEVERE, "Couldn't reply to event mapping message - disconnecting: " + protocolException.cause);
            }
            VncServerService.disconnect(this.service);
            return;
        }
    }

    @Override
    public void onRect(Rect rect) {
        if (DrabeFenServerDebug.DBG) {
            VncServerService.getLogger().info(String.format("screenSizeChangedCb: (%d,%d)", rect.width(), rect.height()));
        }
        // Copies the new bounds into the service's shared Rect through set, so code holding that
        // Rect sees the new size before listeners are notified.
        VncServerService.getScreenRect(this.service).set(rect);
        VncServerService.notifyListeners(this.service, new DisplayConfigUpdatedDispatch(this));
    }

    @Override
    public void onRegion(Rect rect, FramebufferBlockingNotification framebufferBlockingNotification) {
        if (DrabeFenServerDebug.DBG) {
            VncServerService.getLogger().info("mlFramebufferBlockingNotificationReceivedCb: fbn is " + framebufferBlockingNotification.toString());
        }
        // Every framebuffer blocking decision is left to the display controller.
        VncServerService.getDisplayController(this.service).onBlockingNotification(rect, framebufferBlockingNotification);
    }

    @Override
    public void onFrame(AudioBlockingEvent audioBlockingEvent) {
        if (DrabeFenServerDebug.DBG) {
            VncServerService.getLogger().info("mlFramebufferBlockingNotificationReceivedCb: abn is " + audioBlockingEvent.toString());
        }
        // Audio blocking is not acted on here; it is only forwarded to listeners.
        VncServerService.notifyListeners(this.service, new AudioBlockingDispatch(this, audioBlockingEvent));
    }

    @Override
    public void onEvent(ClientDisplayConfiguration clientDisplayConfiguration, BaseRecord defaultConfig) {
        BaseRecord actualConfig;
        VncServerService.setClientDisplayConfiguration(this.service, clientDisplayConfiguration);
        VncServerService.notifyListeners(this.service, new DisplayConfigUpdatedRelay(this));
        if (defaultConfig == null) {
            if (DrabeFenServerDebug.DBG) {
                VncServerService.getLogger().info("mlClientDisplayConfigurationReceivedCb: CDC is " + clientDisplayConfiguration.toString() + "; no default SEC provided");
            }
        } else {
            if (DrabeFenServerDebug.DBG) {
                VncServerService.getLogger().info("mlClientDisplayConfigurationReceivedCb: CDC is " + clientDisplayConfiguration.toString() + "; default config is " + defaultConfig.toString());
            }
            // ORs 0x3 into the device key support so its two lowest bits are set whatever the
            // client proposed, for example 0x4 becomes 0x7 and 0x1 becomes 0x3; every other field
            // is copied unchanged.
            actualConfig = new BaseRecord(defaultConfig.getKeyboardLanguage(), defaultConfig.getKeyboardCountry(), defaultConfig.getUiLanguage(), defaultConfig.getUiCountry(), defaultConfig.getKnobKeySupport(), defaultConfig.getDeviceKeySupport() | 0x3, defaultConfig.getMultimediaKeySupport(), defaultConfig.getFunctionKeySupport(), defaultConfig.getTouchSupport());
            // Listeners are notified before the configuration is sent, so they hear about it even
            // if sendConfig then fails.
            VncServerService.notifyListeners(this.service, new ServerEventConfigSentCallback(this, actualConfig));
            try {
                this.service.session.sendConfig(actualConfig);
            }
            catch (ProtocolException2 protocolException) {
                if (DrabeFenServerDebug.DBG_INSECURE) {
                    VncServerService.getLogger().log(Level.SEVERE, "Unable to send server display configuration", protocolException);
                } else {
                    VncServerService.getLogger().log(Level.SEVERE, "Unable to send server display configuration: " + protocolException.cause);
                }
            }
        }
        // Runs on both branches, after any reply, so input listeners are notified whether or not a
        // default configuration was present.
        VncServerService.getInputManager(this.service).notifyListeners();
    }

    @Override
    public void onMap(ExtendedRecord eventConfiguration, Map map) {
        if (DrabeFenServerDebug.DBG) {
            VncServerService.getLogger().info("mlClientEventConfigurationReceivedCb: CEC is " + eventConfiguration.toString());
            StringBuilder builder = new StringBuilder("  defaultMappingRecommendation is ");
            // Keys and values are cast to Integer, so the debug dump expects an Integer-to-Integer
            // map; each pair prints in hex, for example a key of 255 prints as ff.
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                builder.append("[").append(Integer.toHexString((Integer)entry.getKey())).append("->").append(Integer.toHexString((Integer)entry.getValue())).append("]");
            }
            VncServerService.getLogger().info(builder.toString());
        }
        // The recommendation is copied, so removing entries leaves the caller's map intact; these
        // three keys are dropped from what is reported and sent, and a key that is absent is
        // simply skipped.
        HashMap mapping = new HashMap(map);
        mapping.remove(805306885);
        mapping.remove(805307138);
        mapping.remove(805307139);
        VncServerService.notifyListeners(this.service, new ClientEventConfigDispatch(this, eventConfiguration));
        // The connection holder must already exist here (onWarning creates it); this flag is what
        // lets onPrimaryStatus disconnect on a rotation that was not requested.
        VncServerService.getConnectionHolder(this.service).eventConfigReceived = true;
        VncServerService.getInputManager(this.service).attach(this.service.session.getListenerRegistry());
        try {
            // Listeners are notified before setOptions, so they still hear about a mapping that
            // then fails to send; that failure is only logged.
            VncServerService.notifyListeners(this.service, new EventMappingDispatch(this, mapping));
            this.service.session.setOptions(mapping);
            return;
        }
        catch (ProtocolException2 protocolException) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                VncServerService.getLogger().severe("Unable to send event mapping to client: exception is " + protocolException.toString());
                return;
            }
            VncServerService.getLogger().severe("Unable to send event mapping to client: " + protocolException.cause);
            return;
        }
    }

    @Override
    public void onSwap(DeviceStatus deviceStatus, DeviceStatus reply) {
        int previousFeatures;
        if (DrabeFenServerDebug.DBG) {
            VncServerService.getLogger().info("mlDeviceStatusSendNeededCb: ds is " + (deviceStatus == null ? "null" : deviceStatus.toString()) + "\nreply is: " + reply.toString());
        }
        // The reply is stored as the secondary status on every call, before either branch runs.
        ConnectionHolder.setSecondary(VncServerService.getConnectionHolder(this.service), reply);
        if (deviceStatus != null) {
            if (ConnectionHolder.getPrimary(VncServerService.getConnectionHolder(this.service)) != null) {
                previousFeatures = ConnectionHolder.getPrimary(VncServerService.getConnectionHolder(this.service)).getFeatures();
            } else {
                // With no earlier status, every group is compared against 0, so any bit that is
                // set counts as a change.
                previousFeatures = 0;
            }
            int features = deviceStatus.getFeatures();
            // When the features match the last status, nothing is compared or stored, but the
            // acceptance check below still runs.
            if (features != previousFeatures) {
                // 3840 is 0xF00, which covers both two-bit fields tested next; any change inside
                // it is reported once, with only those bits.
                if ((features & 3840) != (previousFeatures & 3840)) {
                    VncServerService.notifyListeners(this.service, new DeviceStatusMaskDispatch(this, features & 3840));
                }
                // 3072 (0xC00) and 768 (0x300) each act as a two-bit field whose flag turns on
                // only when both bits become set and off only when a full pair stops being set;
                // for example, 0x400 to 0xC00 sets the running flag and 0xC00 to 0x800 clears it.
                if ((features & 3072) == 3072 && (previousFeatures & 3072) != 3072) {
                    VncServerService.setRunningFlag(this.service, true);
                } else if ((previousFeatures & 3072) == 3072 && (features & 3072) != 3072) {
                    VncServerService.setRunningFlag(this.service, false);
                }
                if ((features & 768) == 768 && (previousFeatures & 768) != 768) {
                    VncServerService.setSecondaryFlag(this.service, true);
                } else if ((previousFeatures & 768) == 768 && (features & 768) != 768) {
                    VncServerService.setSecondaryFlag(this.service, false);
                }
                // 192 is 0xC0; any change here notifies listeners, but of its four possible values
                // only 0x80 and 0xC0 are logged, and the other two fall to the empty default.
                if ((features & 192) != (previousFeatures & 192)) {
                    VncServerService.notifyListeners(this.service, new NightModeDispatch(this, features & 192));
                    switch (features & 192) {
                        default: {
                            break;
                        }
                        case 128: {
                            if (!DrabeFenServerDebug.DBG) break;
                            VncServerService.getLogger().info("NightMode Disabled");
                            break;
                        }
                        case 192: {
                            if (!DrabeFenServerDebug.DBG) break;
                            VncServerService.getLogger().info("NightMode Enabled");
                            break;
                        }
                    }
                }
                // 196608 is 0x30000 and 131072 is 0x20000; only these two values update the stored
                // drive mode, so a change to 0x10000 or 0 notifies listeners but leaves the drive
                // mode as it was.
                if ((features & 196608) != (previousFeatures & 196608)) {
                    VncServerService.notifyListeners(this.service, new DriveModeDispatch(this, features & 196608));
                    switch (features & 196608) {
                        default: {
                            break;
                        }
                        case 131072: {
                            if (DrabeFenServerDebug.DBG) {
                                VncServerService.getLogger().info("DriveMode Disabled");
                            }
                            VncServerService.setDriveMode(this.service, 131072);
                            break;
                        }
                        case 196608: {
                            if (DrabeFenServerDebug.DBG) {
                                VncServerService.getLogger().info("DriveMode Enabled");
                            }
                            VncServerService.setDriveMode(this.service, 196608);
                            break;
                        }
                    }
                }
                // Stored only after all the comparisons, so each group is measured against the
                // previous status.
                ConnectionHolder.setPrimary(VncServerService.getConnectionHolder(this.service), deviceStatus);
            }
            // Runs for every non-null status, whether or not its features changed.
            if (!VncServerService.isDeviceStatusAccepted(this.service)) {
                VncServerService.disconnect(this.service);
                return;
            }
        } else {
            try {
                if (DrabeFenServerDebug.DBG) {
                    VncServerService.getLogger().info(String.format("Sending DS reply with default features 0x%08x", reply.getFeatures()));
                }
                // A null client status means the default reply is sent, and a failure to send it
                // ends the connection.
                this.service.session.sendStatus(reply);
                return;
            }
            catch (ProtocolException2 protocolException) {
                VncServerService.getLogger().severe("Unable to send default device status reply - disconnecting");
                VncServerService.disconnect(this.service);
                return;
            }
        }
    }

    @Override
    public void onCommand(ClientState config) {
        if (DrabeFenServerDebug.DBG) {
            VncServerService.getLogger().info("mlConnectionReceivedCb: default config is " + config.toString());
        }
        // & -2 clears only the lowest bit; for example, flags 0x7 become 0x6 and 0x6 stays 0x6.
        config = new ClientState(VncServerService.getServerMajorVersion(this.service), VncServerService.getServerMinorVersion(this.service), config.getConfigurationFlags() & -2, config.getRelativePixelWidth(), config.getRelativePixelHeight(), config.getPixelFormats());
        try {
            if (DrabeFenServerDebug.DBG) {
                VncServerService.getLogger().info("mlConnectionReceivedCb: actual config is " + config.toString());
            }
            this.service.session.onScroll(config);
        }
        catch (ProtocolException2 protocolException) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                VncServerService.getLogger().log(Level.SEVERE, "Unable to send server display configuration", protocolException);
                return;
            }
            VncServerService.getLogger().log(Level.SEVERE, "Unable to send server display configuration: " + protocolException.cause);
            return;
        }
        return;
    }

    @Override
    public void onOpen(ClientSession clientSession) {
        if (DrabeFenServerDebug.DBG) {
            VncServerService.getLogger().info("connectingCb");
        }
        // Moves to CONNECTING with no address yet; onWarning later sets the client address.
        VncServerService.setServerState(this.service, new ServerState2(ServerStatus.CONNECTING, null, null));
        VncServerService.notifyListeners(this.service, new ConnectingDispatch(this));
    }

    @Override
    public void onCode(ClientSession clientSession, int status) {
        if (DrabeFenServerDebug.DBG) {
            VncServerService.getLogger().info("RemoteControlAvailable: " + status);
        }
        // 0 means remote control is available, and 64 is ignored; any other status disconnects and
        // passes the status to the error reporter, and the default case then falls through into
        // case 64, which does nothing.
        switch (status) {
            case 0: {
                this.service.onRemoteControlAvailable();
                return;
            }
            default: {
                VncServerService.disconnect(this.service);
                VncServerService.getErrorReporter(this.service).onFailure(null, status, null);
            }
            case 64: 
        }
    }

    @Override
    public void onFailure(ClientSession clientSession, int errorCode, Exception exception) {
        VncServerService.setClientDisplayConfiguration(this.service, (ClientDisplayConfiguration)null);
        VncServerService.setDriveMode(this.service, 0);
        VncServerService.notifyListeners(this.service, new DisplayConfigUpdatedSender(this));
        if (errorCode != 0) {
            // Codes 3 and 64 mark a restart as pending only when auto-restart is enabled; the
            // error is still reported below in either case.
            if (errorCode == 3 || errorCode == 64) {
                boolean autoRestart = VncServerService.isAutoRestartEnabled(this.service);
                if (autoRestart) {
                    VncServerService.setRestartPending(this.service, true);
                }
            }
            if (DrabeFenServerDebug.DBG_INSECURE) {
                VncServerService.getLogger().info("errorCb " + errorCode + " " + exception);
            } else if (DrabeFenServerDebug.DBG) {
                VncServerService.getLogger().info("errorCb " + errorCode);
            }
            VncServerService.getServerState(this.service).setRunning(false);
            this.service.reportFatalError(errorCode);
        }
    }

    @Override
    public void onText(ClientSession clientSession, String address) {
        if (DrabeFenServerDebug.DBG) {
            VncServerService.getLogger().info("listeningCb " + address);
        }
        // LISTENING carries the address in the third slot, whereas CONNECTING and RUNNING put the
        // client address in the second.
        VncServerService.setServerState(this.service, new ServerState2(ServerStatus.LISTENING, null, address));
        VncServerService.notifyStateChanged(this.service);
        VncServerService.notifyListeners(this.service, new ListeningDispatch(this, address));
    }

    /**
     * This callback and the next two are not expected by this server and only log an error.
     */
    @Override
    public void onPair(ClientSession clientSession, String user, String password) {
        VncServerService.getLogger().severe("Received unexpected authCb");
    }

    @Override
    public void onFlags(ClientSession clientSession, boolean userRequired, boolean passwordRequired) {
        VncServerService.getLogger().severe("Received unexpected loginCb");
    }

    @Override
    public void onBytes(ClientSession clientSession, byte[] keyData) {
        VncServerService.getLogger().severe("Received unexpected keygenCb");
    }

    @Override
    public void onKeyed(ClientSession clientSession, byte[] remoteKey, byte[] remoteKeySignature) {
        // A failure to enable is logged only under a debug flag; with both flags off it is
        // dropped, and the connection stays up.
        try {
            this.service.session.setEnabled(true);
            return;
        }
        catch (ProtocolException2 protocolException) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                VncServerService.getLogger().log(Level.SEVERE, "remoteKeyCb: acceptRemoteKey threw VncException", protocolException);
                return;
            }
            if (DrabeFenServerDebug.DBG) {
                VncServerService.getLogger().log(Level.SEVERE, "remoteKeyCb: acceptRemoteKey threw VncException: " + protocolException.cause);
                return;
            }
            return;
        }
    }

    @Override
    public void onUpdate(PixelFormat3 pixelFormat) {
        if (pixelFormat != null) {
            if (DrabeFenServerDebug.DBG) {
                VncServerService.getLogger().info(String.format("Viewer Pixel Format updated: (depth=%d, bpp=%d, redMax=%d, greenMax=%d, blueMax=%d)", pixelFormat.getBitsPerPixel(), pixelFormat.getStorageBits(), pixelFormat.getRedMask(), pixelFormat.getGreenMask(), pixelFormat.getBlueMask()));
            }
            pixelFormat = new PixelFormat3(pixelFormat);
            VncServerService.notifyListeners(this.service, new PixelFormatDispatch(this, pixelFormat));
            return;
        } else {
            if (DrabeFenServerDebug.DBG) {
                VncServerService.getLogger().info("Viewer Pixel Format is reported as unknown");
            }
            VncServerService.notifyListeners(this.service, new UnknownPixelFormatDispatch(this));
            return;
        }
    }

    @Override
    public void onSecondaryStatus(int status) {
    }

    @Override
    public void onClose(ClientSession clientSession) {
        VncServerService.getServerState(this.service).setRunning(false);
        this.service.session.getLimiter().setLimit(-1);
        VncServerService.setDriveMode(this.service, 0);
        VncServerService vncServerService = this.service;
        // Teardown holds the service's monitor, so it does not interleave with other code
        // synchronized on the service.
        synchronized (vncServerService) {
            Base64StringEncoder pendingRequest;
            if (DrabeFenServerDebug.DBG) {
                VncServerService.getLogger().info("disconnectedCb");
                VncServerService.getLogger().info("state is: " + VncServerService.getServerState(this.service).getStatus());
                VncServerService.getLogger().info("server state is: " + this.service.session.getCount());
            }
            VncServerService.getDisplayController(this.service).endSession();
            VncServerService.getInputManager(this.service).detach(this.service.session.getListenerRegistry());
            // Full shutdown happens only after the last session; while other sessions remain, only
            // the per-session teardown above is done.
            if (this.service.session.getCount() == 0) {
                boolean restartRequested;
                VncServerService.setSessionActive(this.service, false);
                VncServerService.setServerState(this.service, new ServerState2(ServerStatus.DISCONNECTED));
                VncServerService.setRotationCheckPending(this.service, false);
                VncServerService.setClientDisplayConfiguration(this.service, (ClientDisplayConfiguration)null);
                VncServerService.notifyListeners(this.service, new DisplayConfigUpdatedNotifier(this));
                VncServerService.notifyStateChanged(this.service);
                VncServerService.notifyListeners(this.service, new DisconnectCallback(this));
                VncServerService innerLock = this.service;
                // Java monitors are reentrant, so re-locking the service here does not block; both
                // values are read together under the same lock.
                synchronized (innerLock) {
                    pendingRequest = VncServerService.getPendingRequest(this.service);
                    restartRequested = VncServerService.isRestartRequested(this.service);
                }
                // A pending request takes priority over a restart, and stopSelf is the fallback;
                // onServerStopped runs after any of the three.
                if (pendingRequest != null) {
                    this.service.stopSession();
                } else if (restartRequested) {
                    VncServerService.restart(this.service);
                } else {
                    this.service.stopSelf(VncServerService.getStartId(this.service));
                }
                VncServerService.onServerStopped(this.service);
            }
            return;
        }
    }

    @Override
    public void onWarning(ClientSession clientSession, String address) {
        if (DrabeFenServerDebug.DBG) {
            VncServerService.getLogger().info("connectedCb " + address);
        }
        VncServerService.getDisplayController(this.service).startSession(0);
        // Each connection gets its own holder, which onMap and onSwap then fill.
        VncServerService.setConnectionHolder(this.service, new ConnectionHolder());
        try {
            this.service.session.setVisible(true);
        }
        catch (ProtocolException2 protocolException) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                VncServerService.getLogger().log(Level.SEVERE, "Failed to accept", protocolException);
            } else {
                VncServerService.getLogger().log(Level.SEVERE, "Failed to accept : " + protocolException.cause);
            }
        }
        VncServerService.setServerState(this.service, new ServerState2(ServerStatus.CONNECTING, address, null));
        VncServerService.setClientAddress(this.service, address);
        VncServerService.notifyListeners(this.service, new ConnectedDispatch(this, address));
        // Sets the orientation limit to 0 (locked) here; onClose sets it to -1.
        this.service.session.getLimiter().setLimit(0);
    }

    @Override
    public void onIdle(ClientSession clientSession) {
        if (DrabeFenServerDebug.DBG) {
            VncServerService.getLogger().info("runningCb");
        }
        // Moves to RUNNING with the address that onWarning saved, then notifies state watchers and
        // listeners.
        VncServerService.setServerState(this.service, new ServerState2(ServerStatus.RUNNING, VncServerService.getClientAddress(this.service), null));
        VncServerService.notifyStateChanged(this.service);
        VncServerService.notifyListeners(this.service, new RunningDispatch(this));
    }
}
