/*
 * Connects a Java-side VNC server API to a native library and runs that library's connection loop.
 * Many public methods hold the monitor, check for a nonzero native handle, pass their arguments to
 * a native call, and then bump changeCounter and call notifyAll so the loop wakes.
 * handleConnection runs runLoop, which calls native processing, feeds queued input buffers to the
 * native side, fills output buffers from it and hands them to the listener, then waits up to an
 * interval the native side returns. The package-private forward methods pass values from the
 * native side on to the VncServerImpl core or to the KeyInputHandler. loadNativeLibrary and then
 * initialize must run before the native calls can work, and shutdown returns the object to the
 * no-handle state.
 */
package com.lantarex.vncserver.android.implementation;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.util.Pair;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import unnamed.AudioBlockingEvent;
import unnamed.ClientDisplayConfiguration;
import unnamed.ExtendedRecord;
import unnamed.ContextEntry;
import unnamed.DeviceStatus;
import unnamed.FramebufferBlockingNotification;
import unnamed.ClientState;
import unnamed.BaseRecord;
import unnamed.VncServerImpl;
import unnamed.VncServerApi;
import unnamed.ByteBufferListener;
import unnamed.ConnectionState2;
import unnamed.ProtocolException2;
import unnamed.DataProtocolException;
import unnamed.PixelFormat3;

/**
 * All mutable state is guarded by this instance's monitor; the wait calls in awaitSignal and sleep
 * release that monitor, which is how API calls get in while handleConnection is looping.
 */
public class NativeVncServer implements VncServerApi {

    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");

    /**
     * Static, so once one instance has loaded the library, every later loadNativeLibrary call on
     * any instance skips System.loadLibrary; it is set only after a successful load.
     */
    private static boolean libraryLoaded;

    private VncServerImpl core;
    /**
     * Zero means there is no native server. initialize sets it from the native a call, shutdown
     * resets it to zero, and runLoop stops once it reads zero.
     */
    private long nativeHandle;
    ConnectionState2 state;
    /**
     * Pending-work count. Producers increment it, runLoop takes one unit per pass and adds the
     * native W result, and the loop only waits while it is zero or below.
     */
    int changeCounter;
    /**
     * Computed by updateThrottle; lastThrottled holds the value last passed to native i, so
     * runLoop sends a change only once.
     */
    boolean throttled;
    boolean lastThrottled;
    boolean serverActive;
    boolean frozen;
    boolean inputLocked;
    /**
     * Set by waitUntilHandled and mlFrameBufferRequestHandled; cleared by resetCore, unlockInput
     * and disconnect.
     */
    boolean handshakePending;
    boolean inputIdle;
    boolean displayChanging;
    boolean suspended;
    /**
     * While set, isIdle returns true at once and screenUpdated drops updates; markResetting sets
     * it and resetCore clears it.
     */
    boolean resetting;
    /**
     * Set by requestRestart and cleared only by initialize, so every restart after a request is a
     * hard reset.
     */
    boolean restartRequested;
    boolean suppressUpdates;
    boolean acceptingUpdates;
    boolean dirty;
    /**
     * Held from lockInput until unlockInput; only its tryLock and unlock are used, under the
     * monitor.
     */
    private Lock lock;
    /**
     * Output buffers from addOutputBuffer. fillOutput writes native output into the head buffer,
     * and flushOutput removes that buffer and hands it to onDataSent.
     */
    private LinkedList filledBuffers;
    /**
     * Input buffers from addInputBuffer, consumed in order by drainInput from each buffer's
     * position to its limit.
     */
    private LinkedList pendingInput;
    private ByteBufferListener listener;
    private KeyInputHandler inputHandler;
    /**
     * Rects from addDirtyRect wait here until runLoop finds the server idle and flushDirtyRects
     * sends them.
     */
    ArrayList dirtyRects;

    /**
     * Only creates the lock and containers; native calls need initialize to produce a handle
     * first.
     */
    public NativeVncServer(VncServerImpl core) {
        lock = new ReentrantLock();
        dirtyRects = new ArrayList();
        this.core = core;
        filledBuffers = new LinkedList();
        pendingInput = new LinkedList();
    }

    /**
     * Used only to log the device's ABIs when the library fails to load. API 21 and up read
     * SUPPORTED_ABIS by reflection; older versions use the two CPU_ABI fields.
     */
    private static String[] supportedAbis() {
        if (Build.VERSION.SDK_INT >= 21) {
            return getSupportedAbisLollipop();
        } else {
            return getLegacyAbis();
        }

    }

    /**
     * The caller must hold the monitor, as Object.wait requires. An interrupt just returns, so
     * each caller re-checks its own loop condition.
     */
    private void awaitSignal() {
        try {
            wait();
        } catch (InterruptedException exception) {
        }
    }

    /**
     * A nonzero result from native P counts as failure: state becomes Disconnected, and notifyAll
     * lets waitForIdle and waitUntilHandled leave their Connected loops before ProtocolException2
     * carries the code. Otherwise the result of L is returned, and runLoop uses it as the wait
     * interval in milliseconds.
     */
    private synchronized int processCore() throws ProtocolException2 {
        int result = P();
        if (result != 0) {
            state = ConnectionState2.Disconnected;
            notifyAll();
            throw new ProtocolException2(result, "Failed in processing core");
        }

        int cr = L();
        return cr;
    }

    private void drainInput() {
        ByteBuffer bb = (ByteBuffer) this.pendingInput.peekFirst();
        if (bb == null) {
            return;
        }

        // The unread bytes run from position to limit. For example, with position 0 and limit 100,
        // if native a takes 60 and then 40, the offset reaches 100 and the buffer goes to
        // onDataReceived. If it takes 60 and then 0, the position becomes 60 and the buffer stays
        // at the head for the next pass.
        int currentOffset = bb.position();
        int availableData = bb.limit();
        int readCount;
        do {
            readCount = this.a(bb.array(), currentOffset,
                    availableData - currentOffset);
            currentOffset += readCount;
            // A zero or negative return means the native side accepts nothing more on this pass.
            if (readCount <= 0) {
                break;
            }
        } while (currentOffset < availableData);

        // Any progress counts as work, so runLoop makes another pass instead of waiting.
        if (currentOffset != bb.position()) {
            this.changeCounter++;
        }

        if (currentOffset == availableData) {
            this.pendingInput.removeFirst();
            if (this.listener != null) {
                this.listener.onDataReceived(bb);
            }
        } else {
            bb.position(currentOffset);
        }

        // Wakes threads blocked in waitForIdle, waitUntilHandled, lockInput or waitMillis so they
        // can re-check their conditions.
        this.notifyAll();
    }

    // Native methods keep the names the native library binds to.
    private native boolean G();

    private native boolean H();

    private native boolean I();

    private native boolean J();

    private native boolean K();

    private native int L();

    private native void M();

    private native int N();

    private native int O();

    private native int P();
    private native void Q();
    private native void R();
    private native void S();
    private native int T();
    private native int U();
    private native void V();
    private native int W();
    private native byte[] X();
    private native void Y();
    private native void Z();
    private native ByteBuffer aa();
    private native int a(byte[] data, int offset, int length);
    /**
     * Its result becomes nativeHandle in initialize; a zero result leaves the object with no
     * handle.
     */
    private native long a(String hostname, String serverType, String deviceName, String deviceType, Class mlClientDisplayConfigurationClass, Class displayConfigClass, Class eventMappingClass, Class extendedEventMappingClass, Class audioContextClass, Class notificationClass, Class deviceStatusClass, Class pixelFormatRecordClass);

    protected static Class protocolExceptionClass() {
        return ProtocolException2.class;
    }

    private native void a(int width, int height, int stride, int flags, int localFd);
    private native void a(FileDescriptor fd, int localFd);
    private native void a(boolean remove, int width, int height, int orientation, int verticalDpi, int screenSize, int pixelDensity);
    private native void a(boolean clear, String resizableFlag, String eventId, String device, String action, int parameter, int subParameter, int unused1, int unused2, int flags);
    /**
     * A head buffer with position zero stays queued, so empty buffers are never reported.
     * Otherwise the limit is set to the position, so the listener sees bytes from index zero up to
     * the limit. The buffer leaves the queue even when no listener is set, and it only returns
     * through addOutputBuffer, which clears it.
     */
    private void flushOutput() {
        ByteBuffer bb = (ByteBuffer) filledBuffers.peekFirst();
        if (bb == null || bb.position() == 0) {
            return;
        }
        filledBuffers.removeFirst();
        bb.limit(bb.position());
        if (listener != null) {
            listener.onDataSent(bb);
        }
    }

    /**
     * Reads native b output into the head buffer from its position up to its capacity, not its
     * limit. For example, with 100 bytes of room, b returning 70 and then 30 fills the buffer, so
     * it is flushed at once. A partly filled buffer stays at the head until runLoop's wait step
     * flushes it.
     */
    private void fillOutput() {
        ByteBuffer bb = (ByteBuffer) filledBuffers.peekFirst();
        if (bb == null) {
            return;
        }
        int start = bb.position();
        int limit = bb.capacity();
        int current = start;
        int read;
        do {
            read = b(bb.array(), current, limit - current);
            current += read;
        } while (read > 0 && current < limit);
        if (current != start) {
            bb.position(current);
            if (current == limit) {
                flushOutput();
            }
            changeCounter++;
        }
        notifyAll();
    }

    /**
     * Converts each Rect's edges to x, y, width and height. For example, left 10, top 20, right
     * 110, bottom 70 gives (10, 20, 100, 50). The list is then cleared, so each rect is sent once.
     */
    private synchronized void flushDirtyRects() {
        Iterator iterator = dirtyRects.iterator();

        while (iterator.hasNext()) {
            Rect r = (Rect) iterator.next();
            this.c(r.left, r.top, r.right - r.left, r.bottom - r.top);
        }

        this.dirtyRects.clear();
    }

    /**
     * The loop keeps going after a disconnect while input is still queued, so queued bytes reach
     * the native side; a zero handle stops it either way. handleConnection holds the monitor here,
     * and it is released only inside sleep.
     */
    private void runLoop() throws ProtocolException2 {
        while ((state == ConnectionState2.Connected || !pendingInput.isEmpty()) && nativeHandle != 0) {
            // Dirty rects and throttle changes are passed to the native side only when isIdle
            // reports idle.
            if (this.isIdle(false, false)) {
                this.flushDirtyRects();
                if (this.throttled != this.lastThrottled) {
                    this.i(this.throttled);
                    this.lastThrottled = this.throttled;
                }

                if (!this.throttled) {
                    this.notifyAll();
                }
            }

            // Takes one unit of work per pass without letting this step push the count below zero.
            if (this.changeCounter > 0) {
                --this.changeCounter;
            }

            // A failure here throws out of the loop, and handleConnection's finally block still
            // flushes output and wakes waiters.
            int wakeInterval = this.processCore();
            this.changeCounter += this.W();
            this.drainInput();
            this.fillOutput();

            long startTime = SystemClock.uptimeMillis();

            // Wait for new work, but no longer than the interval the core asked for
            while (this.changeCounter <= 0) {
                // A partly filled output buffer goes to the listener before the thread waits.
                this.flushOutput();
                // Once not Connected, the outer condition alone decides whether queued input keeps
                // the loop running.
                if (state != ConnectionState2.Connected) {
                    break;
                }
                this.changeCounter = 0;
                this.notifyAll();
                // The deadline is startTime plus the core's interval. For example, with an
                // interval of 50 and 20 ms already spent, the thread sleeps 30 ms. A notifyAll can
                // end the sleep early, and continue then re-checks changeCounter, which producers
                // have raised.
                long duration = wakeInterval + startTime - SystemClock.uptimeMillis();
                if (duration > 0L) {
                    this.sleep((int) duration);
                    continue;
                }
                // Once the deadline has passed, this forces one more pass, so the core is
                // processed again even with no new work.
                this.changeCounter++;
            }
        }

    }
    /**
     * throttled becomes true when suppressUpdates or acceptingUpdates is set. Only a change wakes
     * the loop, and runLoop passes the new value to native i at its next idle pass.
     */
    private synchronized void updateThrottle() {
        boolean value;
        if (!suppressUpdates && !isAcceptingUpdates()) {
            value = false;
        } else {
            value = true;
        }
        if (value != throttled) {
            throttled = value;
            changeCounter++;
            notifyAll();
        }
    }

    private native int b(byte[] output, int offset, int length);

    protected static Class dataExceptionClass() {
        return DataProtocolException.class;
    }
    private native void b(int x, int y, int buttons);

    private native void b(int feature, byte[] description);
    private native void b(int extension, byte[] data, int offset, int length);
    private native void b(String username, String password);
    private native void b(List contextInformation);

    private native void b(boolean enabled, int flags);

    private native int c(int[] features);
    private native void c(int x, int y, int width, int height);
    private native void c(int feature, boolean enabled);
    private native void c(Rect bounds);

    private native void c(int[] events, int[] keys, int[] modifiers, int[] flags, int[] values);

    /**
     * When resetting is set, the result is true at once. Otherwise native G true, or suspended,
     * gives false. If I, K, handshakePending or displayChanging is true, the result stays true
     * without further checks. Otherwise the result is false when checkUpdates is set and H is
     * true, or when checkInput is set and J is false; in the remaining case dirty is cleared and
     * the result is true.
     */
    private boolean isIdle(boolean checkUpdates, boolean checkInput) {
        boolean rv = true;
        if (this.resetting) {
            return rv;
        }
        if (this.G()) {
            rv = false;
        } else if (this.suspended) {
            rv = false;
        } else if (!this.I() && !this.K() && !this.handshakePending && !this.displayChanging) {
            if ((checkUpdates && this.H()) || (checkInput && !this.J())) {
                rv = false;
            } else {
                this.dirty = false;
            }
        }
        return rv;
    }

    private native void d(int x, int y, int w, int h);

    private native void d(int capability, boolean critical);

    private native void d(int[] events, int[] keys, int[] modifiers, int[] flags, int[] values);

    private native boolean d(int[] features);

    private native void e(int width, int height, int xDpi, int yDpi);

    private native void e(byte[] key);
    private native void f(int applicationId, int reason);
    private native void f(byte[] text);
    private native void g(int capability, int value);

    private native void g(String name);

    private native int h(String name);

    private native void h(boolean hard);

    /**
     * A timed wait that releases the monitor; a notifyAll or an interrupt ends it early.
     */
    private void sleep(int ms) {
        try {
            wait((long) ms);
        } catch (InterruptedException e) {
        }

    }

    private native void i(boolean throttled);

    private native byte[] i(String description);
    private native void j(int rate);
    private native void j(boolean accept);
    private native void k(boolean accept);
    private native byte[] k(int feature);
    private native void l(int mode);
    private native void l(boolean frozen);
    private native void m(int feature);

    /**
     * With an active server and a live handle, native h gets the hard or soft flag. Without them,
     * the state just becomes Disconnected so the loop and waiters stop. Either way the pending
     * flags are cleared and the loop is woken.
     */
    private void resetCore(boolean resetConfig) {
        if (serverActive && nativeHandle != 0) {
            logger.info((resetConfig ? "Hard " : "Soft ") + "resetting VNC core server");
            h(resetConfig);
        } else {
            state = ConnectionState2.Disconnected;
        }

        handshakePending = false;
        resetting = false;
        changeCounter++;
        notifyAll();
    }
    private native void n(int status);
    private native void o(int uniqueId);
    private native void p(int eventId);

    private native void q(int rotation);

    /**
     * Any reflection failure gives an empty array, so the log line then shows no ABIs.
     */
    @TargetApi(value = 21)
    private static String[] getSupportedAbisLollipop() {
        try {
            Field f = Build.class.getField("SUPPORTED_ABIS");
            String[] supportedAbis = (String[]) f.get(null);
            return supportedAbis;
        } catch (NoSuchFieldException exception) {
            return new String[0];
        } catch (IllegalAccessException exception) {
            return new String[0];
        }
    }

    private static String[] getLegacyAbis() {
        String[] supportedAbis = new String[2];
        supportedAbis[0] = Build.CPU_ABI;
        supportedAbis[1] = Build.CPU_ABI2;
        return supportedAbis;
    }
    synchronized int getCoreStatus() {
        return core.completeSetup();
    }

    /**
     * Wakes the loop, then blocks while Connected until handshakePending is cleared or inputIdle
     * is true. setInputIdle does not notify, so a change to inputIdle is seen at the next wakeup
     * from another notifyAll.
     */
    synchronized void waitUntilHandled() {
        handshakePending = true;
        changeCounter++;
        notifyAll();
        while (state == ConnectionState2.Connected) {
            if (!handshakePending || inputIdle) {
                break;
            }
            awaitSignal();
        }
    }

    /**
     * The counter bump makes runLoop run a pass after the native call.
     */
    @Override
    public synchronized void setRateLimit(int rate) {
        if (nativeHandle == 0) {
            logger.warning("sprl called with no live handle");
            return;
        }

        j(rate);
        changeCounter++;
        notifyAll();
    }

    /**
     * Unlike most setters, this neither bumps the counter nor notifies.
     */
    @Override
    public synchronized void setCapability(int capability, int value) {
        if (nativeHandle == 0) {
            logger.warning("setCapability called with no live handle");
            return;
        }

        g(capability, value);
    }

    /**
     * Pointer input is dropped without a log message unless the state is Connected.
     */
    @Override
    public synchronized void scalePointer(int x, int y, int buttons) {
        if (nativeHandle == 0) {
            logger.warning("handlePointerScaling called with no live handle");
            return;
        }

        if (state != ConnectionState2.Connected) {
            return;
        }

        b(x, y, buttons);
    }

    /**
     * The checks run in this order, so while acceptingUpdates is set the update is dropped without
     * a warning even when there is no handle. Updates are also dropped while resetting or not
     * Connected.
     */
    @Override
    public synchronized void screenUpdated(int x, int y, int w, int h) {
        if (isAcceptingUpdates()) {
            return;
        }

        if (nativeHandle == 0) {
            logger.warning("screenUpdated called with no live handle");
            return;
        }

        if (state != ConnectionState2.Connected || resetting) {
            return;
        }

        d(x, y, w, h);
    }

    /**
     * Geometry goes to native a before the descriptor. mode goes in the slot named localFd and
     * length goes with the descriptor. A missing handle throws code 102, the code handleConnection
     * uses, instead of the 2 thrown elsewhere.
     */
    @Override
    public synchronized void setFrameBuffer(int width, int height, int stride, int flags, int mode, int length,
            FileDescriptor descriptor) throws ProtocolException2 {
        if (nativeHandle == 0) {
            logger.warning("frameBufferSet called with no live handle");
            throw new ProtocolException2(102);
        }

        a(width, height, stride, flags, mode);
        a(descriptor, length);
    }

    synchronized void setCoreOption(int width, int height, boolean enabled) {
        core.requestServerScaling(width, height, enabled);
    }

    @Override
    public synchronized void enableFeature(int feature, boolean enabled) throws ProtocolException2 {
        if (nativeHandle == 0) {
            logger.warning("enableFeature called with no live handle");
            throw new ProtocolException2(2);
        }

        c(feature, enabled);
        return;
    }

    @Override
    public synchronized void addDescriptionFeature(int feature, byte[] description) throws ProtocolException2 {
        if (nativeHandle == 0) {
            logger.warning("addDescriptionFeature called with no live handle");
            throw new ProtocolException2(2);
        }

        b(feature, description);

    }

    /**
     * The wake makes the loop run a pass, including fillOutput, after the message is queued
     * natively.
     */
    @Override
    public synchronized void queueExtensionMessage(int extension, byte[] data, int offset, int length)
            throws ProtocolException2 {
        if (nativeHandle == 0) {
            logger.warning("queueExtensionMessage called with no live handle");
            throw new ProtocolException2(2);
        }

        b(extension, data, offset, length);
        changeCounter++;
        notifyAll();

    }

    /**
     * Waits until the deadline, using the remaining time after each wakeup. For example, with
     * millis 100 and a wakeup at 30 ms, it waits 70 more. It returns early on disconnect or when
     * the handle becomes zero, and at once when millis is zero or negative.
     */
    @Override
    public synchronized void waitMillis(long millis) {
        long startTime = SystemClock.uptimeMillis();
        long endTime = startTime + millis;
        long duration = endTime - startTime;
        while (nativeHandle != 0) {
            if (state != ConnectionState2.Connected || duration <= 0) {
                break;
            }
            sleep((int) duration);

            duration = endTime - SystemClock.uptimeMillis();
        }
    }

    /**
     * Stores the Rect reference itself, so changes made to it before flushDirtyRects runs change
     * what is sent. No handle is needed.
     */
    @Override
    public synchronized void addDirtyRect(Rect rect) {
        dirtyRects.add(rect);
        changeCounter++;
        notifyAll();
    }

    synchronized void addFrameBufferRequest(Rect rect, Object notification) {
        core.onFramebufferLock(rect, (FramebufferBlockingNotification) notification);
    }

    @Override
    public synchronized void sendMlDeviceStatus(DeviceStatus status) {
        if (nativeHandle == 0) {
            logger.warning("sendMlDeviceStatus called with no live handle");
            return;
        }

        // Only the features value of the status is passed to the native side.
        n(status.getFeatures());
        changeCounter++;
        notifyAll();

    }

    /**
     * Sends the id, then sets handshakePending and freezes the server. unlockInput undoes both: it
     * clears the flag, and it unfreezes when Connected.
     */
    @Override
    public synchronized void mlFrameBufferRequestHandled(FramebufferBlockingNotification notification) {
        if (nativeHandle == 0) {
            logger.warning("mlFrameBufferBlockingRequestHandled called with no live handle");
            return;
        }

        this.o(notification.getUniqueId());
        this.handshakePending = true;
        this.freezeServer(true);
        this.changeCounter++;
        this.notifyAll();
    }

    @Override
    public synchronized void sendMlServerDisplayConfiguration(ClientState configuration) {
        if (nativeHandle == 0) {
            logger.warning("sendMlServerDisplayConfiguration called with no live handle");
            return;
        }

        // A null configuration sends true as the first argument with every number zero; otherwise
        // six values come from the configuration.
        if (configuration == null) {
            a(true, 0, 0, 0, 0, 0, 0);
        } else {
            a(false, configuration.getMajorVersion(), configuration.getMinorVersion(), configuration.getConfigurationFlags(),
                    configuration.getRelativePixelWidth(), configuration.getRelativePixelHeight(), configuration.getPixelFormats());
        }
        changeCounter++;
        notifyAll();
    }

    @Override
    public synchronized void sendMlServerEventConfiguration(BaseRecord configuration) {
        if (nativeHandle == 0) {
            logger.warning("sendMlServerEventConfiguration called with no live handle");
            return;
        }

        // As with the display configuration, null sends true with null strings and zero numbers.
        if (configuration == null) {
            a(true, null, null, null, null, 0, 0, 0, 0, 0);
        } else {
            a(false, configuration.getKeyboardLanguage(), configuration.getKeyboardCountry(), configuration.getUiLanguage(),
                    configuration.getUiCountry(), configuration.getKnobKeySupport(), configuration.getDeviceKeySupport(),
                    configuration.getMultimediaKeySupport(), configuration.getFunctionKeySupport(), configuration.getTouchSupport());
        }
        changeCounter++;
        notifyAll();
    }

    /**
     * This and the other forward methods cast their Object arguments to the expected record types,
     * so an argument of another type throws ClassCastException.
     */
    synchronized void forwardDisplayConfig(Object configuration) {
        core.onConnectionReceived((ClientState) configuration);
    }

    synchronized void forwardMlServerInfo(Object displayConfiguration, Object eventConfiguration) {
        core.onDisplayConfig((ClientDisplayConfiguration) displayConfiguration, (BaseRecord) eventConfiguration);
    }

    @Override
    public synchronized void setDesktopName(String name) {
        if (nativeHandle == 0) {
            logger.warning("sdn called with no live handle");
            return;
        }

        g(name);
        changeCounter++;
        notifyAll();
    }

    @Override
    public synchronized void provideAuth(String username, String password) {
        if (nativeHandle == 0) {
            logger.warning("provideAuth called with no live handle");
            return;
        }

        b(username, password);
        changeCounter++;
        notifyAll();
    }

    /**
     * Does nothing while a handle exists, so a second call keeps the first session.
     */
    @Override
    public synchronized void initialize(String hostname, String serverType, String deviceName,
            String deviceType) {
        if (nativeHandle != 0) {
            return;
        }

        this.state = ConnectionState2.NotYetConnected;
        changeCounter = 0;
        throttled = false;
        lastThrottled = false;
        serverActive = false;
        frozen = false;
        inputLocked = false;
        handshakePending = false;
        inputIdle = false;
        displayChanging = false;
        suspended = false;
        resetting = false;
        restartRequested = false;
        suppressUpdates = false;
        acceptingUpdates = false;
        dirtyRects.clear();
        filledBuffers.clear();
        pendingInput.clear();
        // Each addOutputBuffer call increments the counter, so it ends at 4 and runLoop's first
        // passes run without waiting.
        for (int i = 0; i < 4; ++i) {
            ByteBuffer b = ByteBuffer.allocate(0x3dd2);
            addOutputBuffer(b);
        }


        // The native call comes last, so the handle becomes nonzero only after every flag and
        // queue has been reset.
        nativeHandle = a(hostname, serverType, deviceName, deviceType, ClientState.class, ClientDisplayConfiguration.class, BaseRecord.class, ExtendedRecord.class, AudioBlockingEvent.class, FramebufferBlockingNotification.class, DeviceStatus.class, PixelFormat3.class);
    }

    synchronized void forwardStringFlag(String name, boolean enabled) {
        core.setExtensionEnabled(name, enabled);

    }

    synchronized void forwardStringBytes(String name, byte[] data) {
        core.sendExtensionMessage(name, data);
    }

    /**
     * drainInput reads from the buffer's position to its limit, so the bytes to send must lie
     * there when it is added. No handle is needed.
     */
    @Override
    public synchronized void addInputBuffer(ByteBuffer buffer) {
        pendingInput.add(buffer);
        changeCounter++;
        notifyAll();
    }

    @Override
    public synchronized void setMlContextInformation(List contextInformation) {
        if (nativeHandle == 0) {
            logger.warning("setMlContextInformation called with no live handle");
            return;
        }

        // Each Pair of a key and a ContextEntry becomes a Pair of the same key and six ints in a
        // fixed order. An element that is not such a Pair throws ClassCastException, and an empty
        // list passes an empty list.
        List params = new ArrayList(contextInformation.size());
        Iterator i = contextInformation.iterator();
        while (i.hasNext()) {
            Pair current = (Pair) i.next();
            int capacity = ((ContextEntry) current.second).getCapacity();
            int applicationTrustLevel = ((ContextEntry) current.second).getApplicationTrustLevel();
            int contentTrustLevel = ((ContextEntry) current.second).getContentTrustLevel();
            int applicationCategory = ((ContextEntry) current.second).getApplicationCategory();
            int contentCategory = ((ContextEntry) current.second).getContentCategory();
            int contentRules = ((ContextEntry) current.second).getContentRules();
            params.add(new Pair(current.first, new int[]{capacity, applicationTrustLevel, contentTrustLevel,
                    applicationCategory, contentCategory, contentRules}));
        }

        b(params);
        changeCounter++;
        notifyAll();
    }

    /**
     * Holds one listener; a new call replaces the previous one.
     */
    @Override
    public synchronized void setListener(ByteBufferListener listener) {
        this.listener = listener;
        return;
    }

    @Override
    public synchronized void acceptRemoteKey(boolean accept) {
        if (nativeHandle == 0) {
            logger.warning("acceptRemoteKey called with no live handle");
            return;
        }

        j(accept);
        changeCounter++;
        notifyAll();
    }

    /**
     * Calls the native side with no handle check, unlike the neighbouring setters.
     */
    @Override
    public synchronized void setFeatureFlag(boolean enabled, int flags) {
        b(enabled, flags);
    }

    /**
     * Returns at once when not Connected. Otherwise it waits until isIdle passes, woken by the
     * loop's notifyAll calls.
     */
    @Override
    public synchronized void waitForIdle(boolean checkUpdates, boolean checkInput) {
        if (nativeHandle == 0) {
            logger.warning("waitForIdle called with no live handle");
            return;
        }

        while (state == ConnectionState2.Connected) {
            if (isIdle(checkUpdates, checkInput)) {
                break;
            }
            awaitSignal();
        }
    }

    @Override
    public synchronized void setSessionKey(byte[] key) {
        if (nativeHandle == 0) {
            logger.warning("sk called with no live handle");
            return;
        }

        e(key);
    }

    /**
     * Unlike the other forward methods, this one also wakes waiters after the core call.
     */
    synchronized void forwardBytePair(byte[] first, byte[] second) {
        core.sendBytePair(first, second);
        notifyAll();
    }

    synchronized void forwardIntArrayFlag(int[] features, boolean enabled) {
        core.logUnsupportedFeatures(features, enabled);
    }

    @Override
    public synchronized void setMlEventMapping(int[] events, int[] keys, int[] modifiers, int[] flags, int[] values) {
        if (nativeHandle == 0) {
            logger.warning("setMlEventMapping called with no live handle");
            return;
        }

        d(events, keys, modifiers, flags, values);
        changeCounter++;
        notifyAll();
    }

    synchronized boolean localFeatureCheck(int[] input) throws ProtocolException2 {
        if (nativeHandle == 0) {
            logger.warning("localFeatureCheck called with no live handle");
            throw new ProtocolException2(2);
        }

        return d(input);
    }

    /**
     * Returns 0 instead of throwing when there is no handle.
     */
    @Override
    public synchronized int registerExtension(String ext) {
        if (nativeHandle == 0) {
            logger.warning("registerExtension called with no live handle");
            return 0;
        }

        return h(ext);
    }

    @Override
    public synchronized int addRemoteFeatureCheck(int[] input) throws ProtocolException2 {
        if (nativeHandle == 0) {
            logger.warning("addRemoteFeatureCheck called with no live handle");
            throw new ProtocolException2(2);
        }

        return c(input);
    }

    synchronized void forwardIntPair(int width, int height) {
        core.setDesktopSize(width, height);
    }

    /**
     * Acts only when Connected. It clears the flag set by markDisplayChanging, sends the new mode,
     * and freezes the server until unlockInput unfreezes it.
     */
    @Override
    public synchronized void displayModeUpdated(int width, int height, int xDpi, int yDpi) {
        if (nativeHandle == 0) {
            logger.warning("displayModeUpdated called with no live handle");
            return;
        }

        if (state == ConnectionState2.Connected) {
            displayChanging = false;
            e(width, height, xDpi, yDpi);
            freezeServer(true);
            changeCounter++;
            notifyAll();
        }

    }

    @Override
    public synchronized void setCapabilityCritical(int capability, boolean critical) {
        if (nativeHandle == 0) {
            logger.warning("setCapabilityCritical called with no live handle");
            return;
        }

        d(capability, critical);
    }

    @Override
    public synchronized void getFrameBufferSize(Rect bounds) throws ProtocolException2 {
        if (nativeHandle == 0) {
            logger.warning("getCurrentFrameBufferSize called  with no live handle");
            throw new ProtocolException2(2);
        }
        // A null bounds is checked only after the handle check, so a missing handle throws even
        // when bounds is null.
        if (bounds == null)
            return;

        c(bounds);

    }

    synchronized void triggerFrameBufferNotification(FramebufferBlockingNotification notification) {
        if (nativeHandle == 0) {
            logger.warning(
                    "mlTriggerFrameBufferBlockingNotification called with no live handle");
            return;
        }

        f(notification.getApplicationUniqueId(), notification.getReason());
        return;
    }

    synchronized void forwardEventMapping(Object record) {
        this.core.onEventConfig((ExtendedRecord) record);
    }

    synchronized void forwardDeviceStatus(Object current, Object requested) {
        core.onDeviceStatusRequest((DeviceStatus) current, (DeviceStatus) requested);
    }

    /**
     * clear sets the position to 0 and the limit to the capacity. A buffer that comes back after
     * onDataSent goes to the tail of the queue.
     */
    @Override
    public synchronized void addOutputBuffer(ByteBuffer buffer) {
        buffer.clear();
        filledBuffers.add(buffer);
        changeCounter++;
        notifyAll();
    }

    @Override
    public synchronized void removeListener(ByteBufferListener listener) {

        // Compares by reference, so removing an older listener does not drop one set later.
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    @Override
    public synchronized void acceptAuth(boolean accept) {
        if (nativeHandle == 0) {
            logger.warning("acceptAuth called with no live handle");
            return;
        }

        k(accept);
        changeCounter++;
        notifyAll();
        return;
    }

    synchronized void forwardFlags(boolean first, boolean second) {
        core.computeRegions(first, second);
    }

    @Override
    public synchronized void sendClipboard(byte[] text) {
        if (nativeHandle == 0) {
            logger.warning("sendClipboard called with no live handle");
            return;
        }

        f(text);
        changeCounter++;
        notifyAll();
    }

    synchronized void forwardBytePairAlt(byte[] first, byte[] second) {
        core.sendWithAck(first, second);
    }

    @Override
    public synchronized void getMlEventMapping(int[] events, int[] keys, int[] modifiers, int[] flags, int[] values) {
        if (nativeHandle == 0) {
            logger.warning("getMlEventMapping called with no live handle");
            return;
        }

        c(events, keys, modifiers, flags, values);
    }

    /**
     * Calls the native side with no handle check.
     */
    @Override
    public synchronized byte[] getDescriptionBytes(int feature) {
        return k(feature);
    }

    /**
     * This method is not synchronized. The flag is set only after a successful load, so a failed
     * load is tried again on the next call, and the error is rethrown after the ABIs are logged.
     */
    @Override
    public void loadNativeLibrary() {
        if (libraryLoaded) {
            return;
        }

        try {
            System.loadLibrary("vncserver");
        } catch (UnsatisfiedLinkError ule) {
            logger.severe(
                    "Failed to load vncserver native library, check that the correct shared library for the OS ABI is provided in the APK.");
            logger.severe("SUPPORTED_ABIS: " + Arrays.toString(supportedAbis()));
            throw ule;
        }

        libraryLoaded = true;

    }

    @Override
    public synchronized void sendFlipMode(int mode) {
        if (nativeHandle == 0) {
            logger.warning("sendFlipMode called with no live handle");
            return;
        }

        l(mode);
        changeCounter++;
        notifyAll();
    }

    synchronized void forwardIntPairAlt(int first, int second) {
        core.onFeatureCheck(first, second);
    }

    synchronized void forwardAudioBlocking(Object event) {
        core.onAudioBlocking((AudioBlockingEvent) event);
    }

    @Override
    public synchronized void freezeServer(boolean freeze) {
        if (nativeHandle == 0) {
            logger.warning("freezeServer called with no live handle");
            return;
        }

        // The native l call runs only on a change, so two calls to freezeServer(true) make one
        // native call and one wake.
        if (frozen != freeze) {
            l(freeze);
            frozen = freeze;
            changeCounter++;
            notifyAll();
        }
    }

    synchronized void forwardBytes(byte[] data) {
        this.core.receiveClipboard(data);
    }

    @Override
    public synchronized byte[] addDescription(String description) throws ProtocolException2 {
        if (nativeHandle == 0) {

            logger.warning("addDescription called with no live handle");
            throw new ProtocolException2(2);
        }

        return i(description);
    }

    /**
     * Hard reset when requestRestart ran since initialize; otherwise soft.
     */
    @Override
    public synchronized void restart() {
        this.resetCore(restartRequested);
    }

    @Override
    public synchronized void provideDescriptionFeature(int feature) throws ProtocolException2 {
        if (nativeHandle == 0) {
            logger.warning("provideDescriptionFeature called with no live handle");
            throw new ProtocolException2(2);
        }

        m(feature);
        return;
    }

    synchronized void forwardIntPairThird(int first, int second) {
        core.onEventMapping(first, second);
    }

    synchronized void forwardMlEventHandler(Object pixelFormat) {
        core.onPixelFormat((PixelFormat3) pixelFormat);
    }

    synchronized void forwardStringAlt(String message) {
        core.sendRequest(message);
    }

    @Override
    public synchronized void setSuppressUpdates(boolean suppress) {
        suppressUpdates = suppress;
        updateThrottle();
    }

    synchronized void forwardBytesAlt(byte[] data) {
        core.onSerialExpired(data);
    }

    @Override
    public synchronized void lockInput() {
        // Retries tryLock, waiting on the monitor between tries so the holder can run unlockInput.
        // ReentrantLock lets the thread that holds it acquire it again, so nested calls from that
        // thread need matching unlockInput calls.
        while (!lock.tryLock()) {
            awaitSignal();
        }

        // Blocks until isIdle passes, or until the state is no longer Connected, before marking
        // input as locked.
        waitForIdle(false, false);
        inputLocked = true;
    }

    @Override
    public synchronized void sendMlEventMappingReply(int eventId) {
        if (nativeHandle == 0) {
            logger.warning("sendMlEventMappingRequestReply called with no live handle");
            return;
        }

        p(eventId);
        changeCounter++;
        notifyAll();

    }

    synchronized void forwardIntPairFourth(int first, int second) {
        this.core.onResubmitContext(first, second);
    }

    synchronized void forwardStringThird(String message) {
        core.postMessage(message);
    }

    @Override
    public synchronized void setAcceptingUpdates(boolean accepting) {
        acceptingUpdates = accepting;
        updateThrottle();
    }

    /**
     * Must run on the thread that called lockInput, since ReentrantLock.unlock throws
     * IllegalMonitorStateException otherwise. It unfreezes only while Connected, then wakes the
     * loop and any thread retrying in lockInput.
     */
    @Override
    public synchronized void unlockInput() {
        inputLocked = false;
        if (state == ConnectionState2.Connected) {
            freezeServer(false);
        }
        handshakePending = false;
        lock.unlock();
        changeCounter++;
        notifyAll();
    }

    @Override
    public synchronized void setDeviceRotation(int degrees) throws ProtocolException2 {
        if (nativeHandle == 0) {
            logger.warning("setDeviceRotation called  with no live handle");
            throw new ProtocolException2(2);
        }

        q(degrees);
        return;
    }

    synchronized void forwardStringFourth(String message) {
        core.postFormattedMessage(message);
    }

    /**
     * Ignored unless Connected. Only resuming wakes the loop; while suspended, isIdle reports not
     * idle.
     */
    @Override
    public synchronized void setSuspended(boolean suspend) {
        if (state != ConnectionState2.Connected) {
            return;
        }

        suspended = suspend;
        if (!suspend) {
            changeCounter++;
            notifyAll();
        }
    }

    @Override
    public synchronized void requestRestart() {
        // No wake and no native call; the flag only changes what the next restart does.
        restartRequested = true;
    }

    @Override
    public synchronized void setInputIdle(boolean idle) {
        inputIdle = idle;
        return;
    }

    synchronized boolean checkFeature(int feature) {
        return core.isFeatureEnabled(feature);
    }

    /**
     * Makes no native call. runLoop exits once queued input is drained, and blocked waiters are
     * released.
     */
    @Override
    public synchronized void disconnect() {
        this.state = ConnectionState2.Disconnected;
        handshakePending = false;
        changeCounter++;
        notifyAll();
    }

    synchronized void forwardInt(int status) {
        core.onStatus(status);

    }

    /**
     * Does not notify. It must be called before handleConnection, or runLoop exits on its first
     * check unless input is queued.
     */
    @Override
    public synchronized void markConnected() {
        this.state = ConnectionState2.Connected;
        return;
    }

    @Override
    public synchronized void setupEventHandling() {
        if (nativeHandle == 0) {
            logger.warning("setupEventHandling called with no live handle");
            return;
        }

        this.R();
    }

    /**
     * The finally block sends any partly filled output buffer and wakes waiters even when the loop
     * throws, then calls M while a handle exists. Afterwards, N and O give counts of extra
     * processCore calls, followed by one final call. For example, with N returning 2 and O
     * returning 1, processCore runs four times, and any failure throws out.
     */
    @Override
    public synchronized void handleConnection() throws ProtocolException2 {
        if (nativeHandle == 0) {
            logger.warning("handleConnection called with no live handle");
            throw new ProtocolException2(102);
        }

        try {
            this.runLoop();
        } finally {

            this.flushOutput();
            this.notifyAll();
            if (nativeHandle != 0) {
                M();
            }
        }

        // The handle can be zero here, because shutdown can run while the loop waits with the
        // monitor released.
        if (nativeHandle == 0) {
            logger.warning("Aborting cleanup as server handle is null");
            return;
        }

        int count = N();
        while (count > 0) {
            this.processCore();
            --count;
        }
        count = O();
        while (count > 0) {
            this.processCore();
            --count;
        }
        this.processCore();
    }

    @Override
    public synchronized void markDisplayChanging() {
        // Stays set until displayModeUpdated clears it; while set, isIdle skips the native H and J
        // checks.
        displayChanging = true;
        changeCounter++;
        notifyAll();
    }

    @Override
    public synchronized void markResetting() {
        // resetCore clears it; restart and any other resetCore path end the reset state.
        resetting = true;
        changeCounter++;
        notifyAll();
        return;
    }

    @Override
    public synchronized void sendServerInitMessage() {
        if (nativeHandle == 0) {
            logger.warning("sendServerInitMessage called with no live handle");
            return;
        }

        Q();
        changeCounter++;
        notifyAll();

    }

    /**
     * Returns null instead of throwing when there is no handle.
     */
    @Override
    public synchronized byte[] getServerSignature() {
        if (nativeHandle == 0) {
            logger.warning("getServerSignature called with no live handle");
            return null;
        }

        return X();
    }

    @Override
    public synchronized void checkServerStarted() throws ProtocolException2 {
        if (nativeHandle == 0) {
            logger.warning("no live handle");
            throw new ProtocolException2(2);
        }

        Y();
    }

    /**
     * Clears serverActive, so a later resetCore takes the Disconnected path. The connection state
     * is not changed, and runLoop stops when it next reads the zero handle.
     */
    @Override
    public synchronized void shutdown() {
        if (nativeHandle != 0) {

            serverActive = false;
            V();
            nativeHandle = 0;
        }
    }

    synchronized boolean isAcceptingUpdates() {
        return this.acceptingUpdates;
    }

    @Override
    public synchronized ByteBuffer getFrameBuffer() {
        if (nativeHandle == 0) {
            logger.warning("getFrameBufferAsByteBuffer called with no live handle");
            return null;
        }

        return aa();
    }

    @Override
    public synchronized void requestSendMlDeviceStatus() {
        if (nativeHandle == 0) {
            logger.warning("requestSendMlDeviceStatus called with no live handle");
            return;
        }

        Z();
        changeCounter++;
        notifyAll();
    }

    @Override
    public synchronized int getMajorRfbVersion() throws ProtocolException2 {
        if (nativeHandle == 0) {
            logger.warning("getMajorRfbVersion called with no live handle");
            throw new ProtocolException2(2);
        }

        return T();
    }

    synchronized Object getCoreObject() {
        return core.getActiveChannel();
    }

    synchronized void flushCore() {
        core.onUnblocked();
    }

    /**
     * Sets serverActive, which lets resetCore call the native side; shutdown clears it again.
     */
    synchronized void activate() {
        serverActive = true;
        core.onSessionStart();
    }

    /** The session's input handler, which the client's key and pointer events go to. */
    public synchronized void setInputHandler(KeyInputHandler handler) {
        inputHandler = handler;
    }

    /**
     * Events are dropped when no handler is set, and the handler runs while this object's monitor
     * is held, so other synchronized methods wait until it returns.
     */
    synchronized void forwardKeyEvent(long keysym, boolean down) {
        if (inputHandler != null) {
            inputHandler.keyEvent(keysym, down);
        }
    }

    synchronized void forwardDeviceKeyEvent(long vendorId, long keyNumber, boolean down) {
        if (inputHandler != null) {
            inputHandler.deviceKeyEvent(vendorId, keyNumber, down);
        }
    }

    synchronized void forwardPointerEvent(int x, int y, int buttons) {
        if (inputHandler != null) {
            inputHandler.pointerEvent(x, y, buttons);
        }
    }

}
