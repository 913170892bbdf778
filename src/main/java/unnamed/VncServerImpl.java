package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;

import com.lantarex.vncserver.android.implementation.NativeVncServer;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The VNC server session over the native core (NativeVncServer). A command given to setCallback
 * opens the named bearer and starts a ServerThread, which listens, accepts a client and runs the
 * native session loop. The core's and the session's events are posted as tasks on the callback
 * thread and reported to the listeners given at creation.
 */
public class VncServerImpl extends ClientSession implements ConnectionListener, ClipboardListener
{
    static final Logger logger = Logger.getLogger("com.lantarex.serversdk");
    /** Item kind the RCS view asks for with "com.lantarex.get" + itemName + "s". */
    static final String itemName = "Text";
    /** The order in which AvailabilityCheckThread probes the RCS types. */
    static final List rcsOrder = Arrays.asList(new RcsType[] {
            RcsType.RCS_EXPLICIT_EXTERNAL, RcsType.RCS_EMBEDDED, RcsType.RCS_SAMSUNG,
            RcsType.RCS_VIEW, RcsType.RCS_EXTERNAL, RcsType.RCS_ROOTED });
    private static final Charset UTF8 = Charset.forName("UTF-8");

    final Context context;
    final ClientEventListener inputHandler;
    final BasicEventListener frameListener;
    final ExtendedEventListener asyncCallbacks;
    final AbstractEventHandler broadcastSink;
    final AbstractEventListener unblockCallbacks;
    final NativeVncServer nativeBridge;
    final ApiCallTracker apiCallTracker = new ApiCallTracker();
    /** Thread and handler the callback tasks run on. */
    HandlerThread serverThread;
    Handler asyncHandler;
    /** The current session thread, or null; guarded by nativeBridge. */
    ServerThread clientSession;
    /** 0 while no session thread runs; 50/52 once the client's display/event configuration came in. */
    int serverState;
    int lastDisplayOrientation;
    boolean screenOn = true;
    /** RCS: the connected service, the available types of the last probe, the one in use. */
    RemoteControlClient remoteControl;
    String explicitRcsId;
    List pendingList = new ArrayList();
    RcsType currentRcs = RcsType.RCS_NONE;
    ReadPumpThread syncRotationThread;
    /** Kinds registered with register(). */
    Collection registeredItems = new ArrayList();
    private final BearerLoader bearers;
    private final HashMap channels = new HashMap();
    private final HashSet tasks = new HashSet();
    private final List bundleListeners = new ArrayList();
    private Map options = new HashMap();
    private ChannelEventHandler channelHandler;
    private final RcsLockController limiter;
    private final ViewportTracker rectHolder;
    private final ScreenStateMonitor screenStateMonitor;
    private final ContextInformationReporter listenerRegistry;
    private final ClipboardMonitor clipboard;
    private final ScreenReceiver screenReceiver;
    /** Framebuffer host state, used by FramebufferThread through ServerThread.getHost(). */
    private ParcelFileDescriptor descriptor;
    private boolean dirty;

    VncServerImpl(Context ctx, ClientEventListener inputhandler, BasicEventListener framelistener,
            ExtendedEventListener asynccallbacks, AbstractEventHandler broadcastsink,
            AbstractEventListener unblockcallbacks, Looper looper)
    {
        context = ctx;
        bearers = new BearerLoader(ctx);
        inputHandler = inputhandler;
        frameListener = framelistener;
        asyncCallbacks = asynccallbacks;
        broadcastSink = broadcastsink;
        unblockCallbacks = unblockcallbacks;
        if (looper == null)
        {
            serverThread = new HandlerThread("VncServerCallbacks");
            serverThread.start();
            looper = serverThread.getLooper();
        }
        asyncHandler = new Handler(looper);
        nativeBridge = new NativeVncServer(this);
        nativeBridge.loadNativeLibrary();
        nativeBridge.initialize(Build.MODEL, "Android", Build.MANUFACTURER, Build.DEVICE);
        rectHolder = new ViewportTracker(asyncHandler);
        screenStateMonitor = new ScreenStateMonitor(context);
        screenStateMonitor.addListener(new ContextChangeListener(this));
        ActivityMonitor activityMonitor = new ActivityMonitor(context, looper);
        listenerRegistry = new ContextInformationReporter(this, screenStateMonitor, activityMonitor, nativeBridge, asyncHandler);
        // The orientation lock registers with the listener registry, so that exists first.
        limiter = new RcsLockController(context, this, looper, activityMonitor);
        clipboard = ClipboardMonitor.create(this, context);
        bundleListeners.add(new TextsBundleListener(this));
        screenReceiver = new ScreenReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        context.registerReceiver(screenReceiver, filter);
    }

    // ---- Tasks on the callback thread

    private void post(LzTask lztask)
    {
        synchronized (tasks)
        {
            tasks.add(lztask);
        }
        asyncHandler.post(lztask);
    }

    void removeTask(LzTask lztask)
    {
        synchronized (tasks)
        {
            tasks.remove(lztask);
        }
    }

    void handleVncException(ProtocolException2 protocolexception)
    {
        asyncHandler.post(new ErrorCallbackTask(this, protocolexception.code, protocolexception));
    }

    // ---- Session thread events

    void onListening(String address)
    {
        post(new DispatchStringTask(this, address));
    }

    void onClientConnected(String address)
    {
        post(new ConnectingCallbackTask(this));
        post(new ConnectedCallbackTask(this, address));
        clipboard.start(true);
    }

    void onSessionEnded(ServerThread thread, ProtocolException2 error)
    {
        synchronized (nativeBridge)
        {
            if (clientSession == thread)
            {
                clientSession = null;
                serverState = 0;
            }
        }
        apiCallTracker.reset();
        clipboard.stop();
        if (error != null)
            asyncHandler.post(new ErrorCallbackTask(this, error.code, error));
        asyncHandler.post(new DisconnectedCallbackTask(this));
    }

    // ---- ClientSession

    @Override
    public void setCallback(Base64StringEncoder command) throws ProtocolException2
    {
        ServerSession session = bearers.loadBearer(command.getParam(CommandParser.keyTag));
        if (session == null)
            throw new ProtocolException2(44);
        Transport transport;
        try
        {
            transport = session.openSession(command, null);
        }
        catch (Exception exception)
        {
            if (exception instanceof ProtocolException2)
                throw (ProtocolException2) exception;
            throw new ProtocolException2(102, exception);
        }
        ServerThread previous;
        ServerThread thread = transport == null ? null : new ServerThread(this, transport);
        synchronized (nativeBridge)
        {
            previous = clientSession;
            clientSession = thread;
            serverState = thread != null ? 1 : 0;
        }
        if (previous != null)
            previous.disconnect(false);
        if (thread != null)
            thread.start();
    }

    public void disconnect(boolean graceful)
    {
        ServerThread thread;
        synchronized (nativeBridge)
        {
            thread = clientSession;
        }
        if (thread != null)
            thread.disconnect(graceful);
    }

    public void requestStatus() throws ProtocolException2
    {
        nativeBridge.requestSendMlDeviceStatus();
    }

    @Override
    public void start2()
    {
        new AvailabilityCheckThread(this, "RcsAvailability").start();
    }

    @Override
    public void stop()
    {
        disconnect(true);
    }

    @Override
    public void flush()
    {
        disconnect(false);
        context.unregisterReceiver(screenReceiver);
        clipboard.stop();
        stopRemoteControl();
        if (remoteControl != null)
            remoteControl.disconnect();
        remoteControl = null;
        nativeBridge.shutdown();
        synchronized (tasks)
        {
            for (Iterator iterator = tasks.iterator(); iterator.hasNext(); )
                asyncHandler.removeCallbacks((Runnable) iterator.next());
            tasks.clear();
        }
        if (serverThread != null)
            asyncHandler.post(new QuitHandlerTask(this));
    }

    @Override
    public void reset() throws ProtocolException2
    {
        nativeBridge.restart();
    }

    @Override
    public void setName(String name)
    {
        nativeBridge.setDesktopName(name);
    }

    @Override
    public void register(String kind, Class sink)
    {
        bearers.addBearerClass(kind, sink);
        registeredItems.add(kind);
    }

    @Override
    public int getCount()
    {
        return serverState;
    }

    @Override
    public void setFocus(boolean focused)
    {
        if (focused)
            nativeBridge.lockInput();
        else
            nativeBridge.unlockInput();
    }

    @Override
    public void sendKey(KeyEvent event) throws ProtocolException2
    {
        if (remoteControl == null)
            throw new ProtocolException2(2);
        try
        {
            remoteControl.sendKeyEvent(event);
        }
        catch (RemoteControlException remotecontrolexception)
        {
            throw new ProtocolException2(102, remotecontrolexception);
        }
    }

    /** Accepts the connected client; a refusal ends the session. */
    @Override
    public void setVisible(boolean accept) throws ProtocolException2
    {
        if (!accept)
            disconnect(false);
    }

    @Override
    public void setEnabled(boolean accept) throws ProtocolException2
    {
        nativeBridge.acceptRemoteKey(accept);
    }

    @Override
    public void setFlag(int flag, boolean enabled)
    {
        nativeBridge.setFeatureFlag(enabled, flag);
    }

    @Override
    public void setPaused(boolean paused)
    {
        nativeBridge.setSuspended(paused);
    }

    @Override
    public void setQuality(int scaling) throws ProtocolException2
    {
        nativeBridge.setRateLimit(scaling);
    }

    @Override
    public void setPriority(int priority) throws ProtocolException2
    {
        nativeBridge.setCapability(0, priority);
    }

    /** Replies to the client's event mapping request, which closes it. */
    @Override
    public void setRate(int eventId) throws ProtocolException2
    {
        nativeBridge.sendMlEventMappingReply(eventId);
        apiCallTracker.endEventMapping();
    }

    @Override
    public void sendStatus(DeviceStatus status) throws ProtocolException2
    {
        nativeBridge.sendMlDeviceStatus(status);
    }

    @Override
    public void sendConfig(BaseRecord config) throws ProtocolException2
    {
        nativeBridge.sendMlServerEventConfiguration(config);
    }

    @Override
    public void onScroll(ClientState config) throws ProtocolException2
    {
        nativeBridge.sendMlServerDisplayConfiguration(config);
    }

    /** Sets the event mappings (event id to mapped id). */
    @Override
    public void setOptions(Map mapping) throws ProtocolException2
    {
        int size = mapping.size();
        int[] events = new int[size];
        int[] keys = new int[size];
        int i = 0;
        for (Iterator iterator = mapping.entrySet().iterator(); iterator.hasNext(); i++)
        {
            Map.Entry entry = (Map.Entry) iterator.next();
            events[i] = ((Integer) entry.getKey()).intValue();
            keys[i] = ((Integer) entry.getValue()).intValue();
        }
        nativeBridge.setMlEventMapping(events, keys, new int[size], new int[size], new int[size]);
        options = new HashMap(mapping);
    }

    @Override
    public Map getOptions()
    {
        return new HashMap(options);
    }

    @Override
    public void setItems(List contextInformation) throws ProtocolException2
    {
        nativeBridge.setMlContextInformation(contextInformation);
    }

    /** Answers a framebuffer blocking notification, which closes its block. */
    @Override
    public void onPointer(FramebufferBlockingNotification notification) throws ProtocolException2
    {
        nativeBridge.mlFrameBufferRequestHandled(notification);
        apiCallTracker.endFramebufferBlock();
    }

    /** Adds a licence text to the core. */
    @Override
    public byte[] readFileData(String licence) throws ProtocolException2
    {
        return nativeBridge.addDescription(licence);
    }

    @Override
    public void setListener(ChannelEventHandler listener)
    {
        channelHandler = listener;
    }

    @Override
    public Channel openChannel(String name, DataCallback sink) throws ProtocolException2
    {
        SessionInfo sessioninfo = new SessionInfo();
        sessioninfo.token = name;
        sessioninfo.handler = sink;
        sessioninfo.sessionType = nativeBridge.registerExtension(name);
        synchronized (channels)
        {
            channels.put(name, sessioninfo);
        }
        return sessioninfo;
    }

    @Override
    public void write(Channel channel, byte[] data, int offset, int len) throws ProtocolException2
    {
        nativeBridge.queueExtensionMessage(((SessionInfo) channel).sessionType, data, offset, len);
    }

    @Override
    public FlowController getLimiter()
    {
        return limiter;
    }

    @Override
    public AbstractRectProvider getRectHolder()
    {
        return rectHolder;
    }

    @Override
    public ListenerBase getListenerRegistry()
    {
        return listenerRegistry;
    }

    // ---- Callbacks from NativeVncServer

    public int completeSetup()
    {
        return 0;
    }

    public void requestServerScaling(int width, int height, boolean enabled)
    {
        logger.info("Server scaling requested: " + width + "x" + height + " " + enabled);
    }

    public void setDesktopSize(int width, int height)
    {
        post(new ForceOrientationTask(this, width, height));
    }

    public void onFramebufferLock(Rect rect, FramebufferBlockingNotification notification)
    {
        post(new ApplyRectEjTask(this, rect, notification));
    }

    public void onConnectionReceived(ClientState state)
    {
        post(new ApplyEkTask(this, state));
    }

    public void onDisplayConfig(ClientDisplayConfiguration display, BaseRecord events)
    {
        post(new ApplyElEfTask(this, display, events));
    }

    public void onEventConfig(ExtendedRecord record)
    {
        post(new ApplyEgMapTask(this, record, getOptions()));
    }

    public void onEventMapping(int eventId, int mapped)
    {
        post(new ApplyIntPairTask(this, eventId, mapped));
    }

    public void onDeviceStatusRequest(DeviceStatus current, DeviceStatus requested)
    {
        post(new ApplyEiPairTask(this, current, requested));
    }

    public void onAudioBlocking(AudioBlockingEvent event)
    {
        post(new ApplyEeTask(this, event));
    }

    public void onPixelFormat(PixelFormat3 format)
    {
        rectHolder.onRotationChanged(format);
    }

    public void setExtensionEnabled(String name, boolean enabled)
    {
        SessionInfo sessioninfo;
        synchronized (channels)
        {
            sessioninfo = (SessionInfo) channels.get(name);
        }
        if (sessioninfo != null)
            post(new DispatchEyTask(this, sessioninfo.handler, sessioninfo, enabled));
    }

    public void sendExtensionMessage(String name, byte[] data)
    {
        SessionInfo sessioninfo;
        synchronized (channels)
        {
            sessioninfo = (SessionInfo) channels.get(name);
        }
        if (sessioninfo != null)
            post(new DispatchByteArrayTask(this, sessioninfo.handler, sessioninfo, data));
    }

    /** The client's key and the session key, for the application to accept or decline. */
    public void sendBytePair(byte[] remoteKey, byte[] sessionKey)
    {
        post(new KeyExchangeTask(this, remoteKey, sessionKey));
    }

    /** The client asks for credentials. */
    public void computeRegions(boolean userRequired, boolean passwordRequired)
    {
        post(new DispatchFlagsTask(this, userRequired, passwordRequired));
    }

    /** Credentials the client gave, for the application to accept or decline. */
    public void sendWithAck(byte[] user, byte[] password)
    {
        post(new DispatchKeysTask(this, user, password));
    }

    public void logUnsupportedFeatures(int[] features, boolean critical)
    {
        logger.warning("Unsupported features " + Arrays.toString(features) + (critical ? " (critical)" : ""));
    }

    public void onFeatureCheck(int feature, int value)
    {
        if (channelHandler != null)
            channelHandler.onChange(this, feature, value);
    }

    public boolean isFeatureEnabled(int feature)
    {
        return channelHandler != null && channelHandler.onCheck(this, feature);
    }

    public void receiveClipboard(byte[] data)
    {
        clipboard.setClipboardText(new String(data, UTF8));
    }

    public void onSerialExpired(byte[] serial)
    {
        logger.warning("Licence expired: " + formatSerial(serial));
    }

    public void onResubmitContext(int first, int second)
    {
        asyncHandler.post(new OrientationResetTask(this));
    }

    public void sendRequest(String message)
    {
        logger.info(message);
    }

    public void postMessage(String message)
    {
        logger.info(message);
    }

    public void postFormattedMessage(String message)
    {
        logger.info(message);
    }

    public Object getActiveChannel()
    {
        synchronized (nativeBridge)
        {
            return clientSession;
        }
    }

    public void onUnblocked()
    {
        post(new FlushTask(this));
    }

    /** The core has completed the handshake: the session is running. */
    public void onSessionStart()
    {
        post(new RunningCallbackTask(this));
    }

    /** Also from the RCS and AvailabilityCheckThread: 0 = remote control available. */
    @Override
    public void onStatus(int status)
    {
        if (status == 0 && remoteControl == null && !pendingList.isEmpty())
            connectRemoteControl();
        asyncHandler.post(new NotifyIntTask(this, status));
    }

    // ---- Remote control service

    String rcsName(RcsType rcstype)
    {
        return rcstype.name();
    }

    /** Only the external RCS is reached in this build; the platform-specific types are not. */
    boolean isRcsAvailable(RcsType rcstype)
    {
        return false;
    }

    /** Key and pointer injection through the RCS. */
    BoolPair getInjectionSupport(RcsType rcstype)
    {
        return new BoolPair(true, true);
    }

    private void connectRemoteControl()
    {
        boolean explicit = false;
        for (Iterator iterator = rcsOrder.iterator(); iterator.hasNext(); )
        {
            RcsType rcstype = (RcsType) iterator.next();
            if (rcstype == RcsType.RCS_EXPLICIT_EXTERNAL && explicitRcsId != null
                    && RemoteControlClient.isServiceAvailableIn(context, explicitRcsId))
            {
                explicit = true;
                currentRcs = rcstype;
                break;
            }
            if (rcstype == RcsType.RCS_EXTERNAL && RemoteControlClient.isServiceAvailable(context))
            {
                currentRcs = rcstype;
                break;
            }
        }
        if (currentRcs == RcsType.RCS_NONE)
            return;
        BundleListener forward = new ForwardBundleListener(this);
        remoteControl = explicit ? RemoteControlClient.connectTo(context, this, forward, explicitRcsId)
                : RemoteControlClient.connect(context, this, forward);
    }

    @Override
    public void onStateChange(boolean connected, boolean receiving)
    {
        if (connected && remoteControl != null)
        {
            limiter.start(remoteControl);
            screenStateMonitor.start(remoteControl);
            listenerRegistry.start(remoteControl);
            rectHolder.onSizeChanged(remoteControl);
            syncRotationThread = new ReadPumpThread(this);
            syncRotationThread.start();
        }
        else if (!connected)
        {
            stopRemoteControl();
        }
    }

    private void stopRemoteControl()
    {
        syncRotationThread = null;
        limiter.stop();
        screenStateMonitor.stop();
        listenerRegistry.stop();
    }

    /** The display has rotated: the framebuffer must be set up again. */
    @Override
    public void onReady()
    {
        dirty = true;
        rectHolder.onSizeChanged(remoteControl);
    }

    void dispatchRcsMessage(String name, Bundle bundle)
    {
        for (Iterator iterator = bundleListeners.iterator(); iterator.hasNext(); )
            ((BundleListener) iterator.next()).onBundle(name, bundle);
        post(new SendBundleTask(this, name, bundle));
    }

    Rect getDisplayRect()
    {
        RemoteControlClient remotecontrol = remoteControl;
        if (remotecontrol == null)
            return null;
        try
        {
            FrameBufferInfo framebufferinfo = remotecontrol.getStatus();
            return new Rect(0, 0, framebufferinfo.width, framebufferinfo.height);
        }
        catch (RemoteControlException remotecontrolexception)
        {
            return null;
        }
    }

    // ---- Framebuffer host (FramebufferThread)

    ParcelFileDescriptor getDescriptor()
    {
        return descriptor;
    }

    void setDescriptor(ParcelFileDescriptor parcelfiledescriptor)
    {
        descriptor = parcelfiledescriptor;
    }

    RemoteControlClient getRemoteControl()
    {
        return remoteControl;
    }

    boolean isDirty()
    {
        return dirty;
    }

    /** Drops the framebuffer, so the next status sets it up again. */
    void invalidate()
    {
        dirty = false;
        descriptor = null;
    }

    void update(Rect rect)
    {
        nativeBridge.screenUpdated(rect.left, rect.top, rect.width(), rect.height());
    }

    /** Hands the framebuffer of the RCS to the core, opening it first when needed. */
    void setStatus(FrameBufferInfo info) throws ServerException, RemoteControlException, ProtocolException2
    {
        if (descriptor == null)
            descriptor = remoteControl.openFramebuffer(0, true).getDescriptor();
        nativeBridge.setFrameBuffer(info.width, info.height, info.width * 4, 0, info.rotation,
                info.width * info.height * 4, descriptor.getFileDescriptor());
    }

    // ---- Screen, orientation, clipboard, keys

    void setDisplayFlag(boolean screenOff)
    {
        nativeBridge.setSuppressUpdates(screenOff);
    }

    void updateFlipMode()
    {
        int orientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
        if (orientation == (lastDisplayOrientation & 1))
            return;
        lastDisplayOrientation = orientation | (lastDisplayOrientation & -2);
        nativeBridge.sendFlipMode(orientation);
        post(new OrientationNotifyTask(this, orientation, false));
    }

    @Override
    public void onClipboardChanged(String text)
    {
        nativeBridge.sendClipboard(text.getBytes(UTF8));
    }

    void sendBytes(byte[] key)
    {
        post(new DispatchBytesTask(this, key));
    }

    byte[] getServerKey()
    {
        return nativeBridge.getServerSignature();
    }

    /** Hex bytes separated by ':'; null gives "". */
    String formatSerial(byte[] bytes)
    {
        StringBuilder stringbuilder = new StringBuilder();
        for (int i = 0; bytes != null && i < bytes.length; i++)
        {
            if (i > 0)
                stringbuilder.append(':');
            stringbuilder.append(String.format("%02x", bytes[i] & 0xff));
        }
        return stringbuilder.toString();
    }
}
