package com.velnenor.drabefen.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.velnenor.drabefen.Host;
import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ClientProfile;
import unnamed.RemoteSession;

@RunWith(RobolectricTestRunner.class)
public class DebugServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private IDebugService debug;

    @Test
    public void answersForRegisteredAppsAndNeutralValuesForUnknownIds() throws Exception {
        TmServerDeviceService service = Host.service(TmServerDeviceService.class).get();
        TmServerDeviceService.initialize(service);
        // behind the licence gate: the device service registers its VNC server entry
        RemoteSession session = service.getAppList().reregisterService(new ClientProfile("TMServerServiceVNCServer", service));
        int id = session.getId();

        Host.serveBinds(DebugService.class, IDebugService.class.getName());
        app.bindService(new Intent(IDebugService.class.getName()).setClassName(app, DebugService.class.getName()),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        debug = IDebugService.Stub.asInterface(binder);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, debug.getInterfaceVersion());
        assertArrayEquals(new int[] { id }, debug.getApplicationIds());
        assertEquals("TMServerServiceVNCServer", debug.getAppName(id));
        assertEquals("", debug.getAppPackageName(id));
        assertEquals(-268435455, debug.getAppCategory(id));
        // not a certified DrabeFen app: no metadata, all grace periods count as expired
        assertEquals(-1, debug.getCertInfoFirstCreated(id));
        assertTrue(debug.isAllGraceExpired(id));

        int unknown = id + 1;
        assertNull(debug.getAppName(unknown));
        assertNull(debug.getApplicationCertificateInfo(unknown));
        assertEquals(0, debug.getAppCategory(unknown));
        assertEquals(-1, debug.getQueryPeriod(unknown));
        assertTrue(debug.isRestrictedGraceExpired(unknown));
        assertFalse(debug.isDriveCertifiedApp(unknown));

        assertNull(new DebugService().onBind(new Intent("com.velnenor.drabefen.service.OTHER")));
    }
}
