package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;

import com.lantarex.vncserver.android.implementation.ShadowNativeVncServer;
import com.velnenor.drabefen.Host;
import com.velnenor.drabefen.service.DrabeFenDummyActivity;
import com.velnenor.drabefen.vncserver.service.VncServerService;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class AppBlockingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The session's VNC server, bound as the app binds it, with a client connected. */
    static VncServerImpl connectedSession() {
        Host.serveBinds(VncServerService.class, VncServerService.BIND_SERVICE_ACTION);
        VncServerImpl session = (VncServerImpl) Host.service(VncServerService.class).get().session;
        session.onClientConnected("127.0.0.1");
        idle(session);
        return session;
    }

    /** Runs what the VNC core posted on its callback thread, then what that posted on the main thread. */
    static void idle(VncServerImpl session) {
        shadowOf(session.asyncHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void showOnTop(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
                .setTasks(Collections.singletonList(task));
    }

    @Test
    public void blockedTopAppLaunchesTheDummyScreenAndIsReleasedAfterFiveSeconds() {
        showOnTop("com.example.video");
        VncServerImpl session = connectedSession();
        ShadowNativeVncServer core = Shadow.extract(session.nativeBridge);

        session.onFramebufferLock(new Rect(0, 0, 800, 480), new FramebufferBlockingNotification(7, 0x1, 41));
        idle(session);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DrabeFenDummyActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(core.getHandledBlockings().isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertTrue(core.getHandledBlockings().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Collections.singletonList(41), core.getHandledBlockings());
    }

    @Test
    public void orientationRequestNotMetWithinOneAndAHalfSecondsLaunchesCarHome() {
        showOnTop("com.example.video");
        VncServerImpl session = connectedSession();
        ShadowNativeVncServer core = Shadow.extract(session.nativeBridge);

        // the client asks for its default orientation (landscape) while the phone is in portrait
        session.onFramebufferLock(new Rect(), new FramebufferBlockingNotification(7, 0x400, 42));
        idle(session);
        shadowOf(app).clearNextStartedActivities(); // no window is known to lock, so car home came up at once
        assertTrue(core.getHandledBlockings().isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(DrabeFenDummyActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // a second request before the turn answers the held one at once and is held in its place
        session.onFramebufferLock(new Rect(), new FramebufferBlockingNotification(7, 0x400, 43));
        idle(session);
        assertEquals(Collections.singletonList(42), core.getHandledBlockings());
        // once the phone has turned, the held notification is answered
        RuntimeEnvironment.setQualifiers("+land");
        VncServerService.getErrorReporter(Host.service(VncServerService.class).get()).onPrimaryStatus(0);
        assertEquals(Arrays.asList(42, 43), core.getHandledBlockings());
    }
}
