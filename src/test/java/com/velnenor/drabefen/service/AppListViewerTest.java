package com.velnenor.drabefen.service;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velnenor.drabefen.Host;
import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ApplicationManager;
import unnamed.ClientProfile;
import unnamed.RemoteSession;

@RunWith(RobolectricTestRunner.class)
public class AppListViewerTest {

    @Test
    public void listsTheRegisteredAppsWithHexIdAndName() {
        TmServerDeviceService service = Host.service(TmServerDeviceService.class).get();
        TmServerDeviceService.initialize(service);
        // behind the licence gate: the device service registers its VNC server entry
        RemoteSession session = service.getAppList().reregisterService(new ClientProfile("TMServerServiceVNCServer", service));

        AppListViewerActivity activity = Robolectric.buildActivity(AppListViewerActivity.class).setup().get();
        ListAdapter adapter = activity.getListAdapter();
        assertEquals(1, adapter.getCount());
        View row = adapter.getView(0, null, activity.getListView());
        assertEquals(ApplicationManager.formatHex(session.getId()),
                ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("TMServerServiceVNCServer", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }
}
