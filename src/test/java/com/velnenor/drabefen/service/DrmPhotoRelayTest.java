package com.velnenor.drabefen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.velnenor.drabefen.Host;
import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.VncServerController;

@RunWith(RobolectricTestRunner.class)
public class DrmPhotoRelayTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The VNC server side, recording the commands the device service gives it. */
    private VncServerController vncServer(List<String> calls) {
        return (VncServerController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { VncServerController.class }, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
    }

    private void album(String action) {
        new DrmContentPlaybackReceiver().onReceive(app, new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void albumPlaybackIsRelayedStickyAndClosesThePhotoWhileConnected() {
        TmServerDeviceService service = Host.service(TmServerDeviceService.class).get();
        TmServerDeviceService.initialize(service);
        List<String> calls = new ArrayList<>();
        TmServerDeviceService.setVncServer(service, vncServer(calls));

        // not connected: the DRM manager does not listen
        album(DrmContentPlaybackIntents.ACITON_START_DRM_PHOTO_PLAYBACK);
        Intent sticky = app.registerReceiver(null, new IntentFilter(DrabeFenDrmPlaybackIntent.ACTION_NOTIFY_DRM_PHOTO_PLAYBACK));
        assertTrue(sticky.getBooleanExtra(DrabeFenDrmPlaybackIntent.EXTRA_IS_PLAYING, false));
        assertEquals(app.getPackageName(), sticky.getPackage());
        assertTrue(calls.isEmpty());

        // the VNC session runs (TmServerCallback.runningCb): the manager gets the sticky state at once
        TmServerDeviceService.setConnected(service, true);
        TmServerDeviceService.refreshDrmPlayback(service);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("reset"), calls);

        album(DrmContentPlaybackIntents.ACITON_STOP_DRM_PHOTO_PLAYBACK);
        assertEquals(List.of("reset"), calls);
        sticky = app.registerReceiver(null, new IntentFilter(DrabeFenDrmPlaybackIntent.ACTION_NOTIFY_DRM_PHOTO_PLAYBACK));
        assertEquals(false, sticky.getBooleanExtra(DrabeFenDrmPlaybackIntent.EXTRA_IS_PLAYING, true));
    }
}
