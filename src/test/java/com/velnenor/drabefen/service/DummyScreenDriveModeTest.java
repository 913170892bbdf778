package com.velnenor.drabefen.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velnenor.drabefen.Host;
import com.velnenor.drabefen.vncserver.service.VncServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.DeviceStatus;
import unnamed.VncServerEventHandler;

@RunWith(RobolectricTestRunner.class)
public class DummyScreenDriveModeTest {

    @Test
    public void switchingDriveModeOffFinishesTheDummyScreen() {
        Host.serveBinds(VncServerService.class, VncServerService.BIND_SERVICE_ACTION);
        VncServerService service = Host.service(VncServerService.class).get();
        VncServerEventHandler events = VncServerService.getErrorReporter(service);
        events.onWarning(service.session, "127.0.0.1");

        DrabeFenDummyActivity dummy = Robolectric.buildActivity(DrabeFenDummyActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dummy.isFinishing());

        // the client reports drive mode: driver distraction avoidance disabled
        events.onSwap(new DeviceStatus(0x20000), new DeviceStatus(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dummy.isFinishing());
    }
}
