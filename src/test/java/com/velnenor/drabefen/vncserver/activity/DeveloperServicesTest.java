package com.velnenor.drabefen.vncserver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.drabefen.Host;
import com.velnenor.drabefen.server11.R;
import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.ManagedService;
import unnamed.ServiceItemListener;

@RunWith(RobolectricTestRunner.class)
public class DeveloperServicesTest {

    /** A service entry as the device service would hold it in its set (nothing in the tree makes one). */
    static class Entry implements ManagedService {
        final List<String> calls = new ArrayList<>();
        final List<ServiceItemListener> listeners = new ArrayList<>();

        public String getName() { return "Location"; }
        public boolean isAvailable() { return true; }
        public boolean isStarted() { return false; }
        public boolean isSubscribed() { return false; }
        public void start() { calls.add("start"); }
        public void stop() { calls.add("stop"); }
        public void subscribe() { calls.add("subscribe"); }
        public void unsubscribe() { calls.add("unsubscribe"); }
        public void addListener(ServiceItemListener l) { listeners.add(l); }
        public void removeListener(ServiceItemListener l) { listeners.remove(l); }
    }

    @Test
    public void listsTheDeviceServicesEntriesWithTheirControls() {
        TmServerDeviceService service = Host.service(TmServerDeviceService.class).get();
        Entry entry = new Entry();
        TmServerDeviceService.getAppSet(service).add(entry);
        Host.serveBinds(TmServerDeviceService.class, "unnamed.ClientSetProvider");

        ActivityController<VncServerServicesActivity> screen = Robolectric.buildActivity(VncServerServicesActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup rows = screen.get().findViewById(R.id.services_layout);
        assertEquals(1, rows.getChildCount());
        assertEquals("Location", ((TextView) rows.findViewById(R.id.service_name)).getText().toString());
        assertEquals(screen.get().getString(R.string.app_services_status_stopped),
                ((TextView) rows.findViewById(R.id.service_connection_status)).getText().toString());
        Button connect = rows.findViewById(R.id.service_connection_button);
        assertFalse(rows.findViewById(R.id.service_subscription_button).isEnabled());

        connect.performClick();
        assertEquals(List.of("start"), entry.calls);
        assertEquals(1, entry.listeners.size());
    }
}
