package com.velnenor.drabefen.vncserver.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.velnenor.drabefen.server11.R;
import com.velnenor.drabefen.service.AppListViewerActivity;
import com.velnenor.drabefen.service.NetworkInterfaceEx;
import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;
import com.velnenor.drabefen.vncserver.service.VncServerService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import unnamed.ServerState2;
import unnamed.StatusUpdater;
import unnamed.VncServerCallbackAdapter;
import unnamed.VncServerController;
import unnamed.VncServerListener;
import unnamed.VncServerServiceConnection;

/**
 * Developer main screen: binds VncServerService, shows the server state and opens the other
 * developer screens from its options menu.
 */
public class VNCMobileServer extends Activity {

    private static VncServerService service;

    private final VncServerServiceConnection serviceConnection = new VncServerServiceConnection(this, null);

    private VncServerController serverController;

    private VncServerCallbackAdapter callbackAdapter;

    private ServerState2 state;

    /**
     * Static accessors give the service and the connection callbacks access to the activity's
     * private state.
     */
    public static void setService(VncServerService vncServerService) {
        service = vncServerService;
    }

    public static VncServerController setServerController(VNCMobileServer activity,
            VncServerController controller) {
        return activity.serverController = controller;
    }

    public static VncServerController getServerController(VNCMobileServer activity) {
        return activity.serverController;
    }

    public static VncServerListener getCallbackAdapter(VNCMobileServer activity) {
        return activity.callbackAdapter;
    }

    public static VncServerCallbackAdapter setCallbackAdapter(VNCMobileServer activity,
            VncServerCallbackAdapter adapter) {
        return activity.callbackAdapter = adapter;
    }

    public static ServerState2 setState(VNCMobileServer activity, ServerState2 state) {
        return activity.state = state;
    }

    /**
     * Reads the current state from the controller, if bound, and shows it.
     */
    public static void refreshStatus(VNCMobileServer activity) {
        if (activity.serverController != null) {
            activity.state = activity.serverController.getState();
        }
        activity.showState();
    }

    public static void onControllerReady(VNCMobileServer activity) {
        activity.showState();
    }

    private void showState() {
        String status = getString(R.string.status_disconnected);
        String secondary = null;
        if (state != null) {
            switch (state.getStatus()) {
            case LISTENING:
                status = getString(R.string.status_listening);
                secondary = state.getName();
                break;
            case CONNECTING:
                status = getString(R.string.status_connecting);
                break;
            case ACCEPTING:
                status = getString(R.string.status_accepting);
                break;
            case RUNNING:
                status = getString(R.string.status_running);
                secondary = state.getAddress();
                break;
            case ERROR:
                status = getString(R.string.status_exception);
                secondary = Integer.toString(state.getCode());
                break;
            default:
                break;
            }
        }
        runOnUiThread(new StatusUpdater(this, status, secondary));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        callbackAdapter = new VncServerCallbackAdapter(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, VncServerService.class);
        intent.setAction("com.velnenor.drabefen.vncserver.ACTION_BIND_SERVICE");
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serverController != null && callbackAdapter != null) {
            serverController.removeListener(callbackAdapter);
        }
        unbindService(serviceConnection);
        serverController = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.string.menu_applist_viewer, Menu.NONE, R.string.menu_applist_viewer);
        menu.add(Menu.NONE, R.string.menu_services, Menu.NONE, R.string.menu_services);
        menu.add(Menu.NONE, R.string.menu_settings, Menu.NONE, R.string.menu_settings);
        menu.add(Menu.NONE, R.string.menu_showlog, Menu.NONE, R.string.menu_showlog);
        menu.add(Menu.NONE, R.string.menu_stop, Menu.NONE, R.string.menu_stop);
        menu.add(Menu.NONE, R.string.menu_disconnect, Menu.NONE, R.string.menu_disconnect);
        menu.add(Menu.NONE, R.string.menu_acms_check, Menu.NONE, R.string.menu_acms_check);
        menu.add(Menu.NONE, R.string.menu_activate_ncm, Menu.NONE, R.string.menu_activate_ncm);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.string.menu_applist_viewer:
            startActivity(new Intent(this, AppListViewerActivity.class));
            return true;
        case R.string.menu_services:
            startActivity(new Intent(this, VncServerServicesActivity.class));
            return true;
        case R.string.menu_settings:
            startActivity(new Intent(this, VncServerPreferenceActivity.class));
            return true;
        case R.string.menu_showlog:
            // The controller hands out the path of the service's log file.
            if (serverController != null) {
                showLog(serverController.getListeningAddress());
            }
            return true;
        case R.string.menu_stop:
            // start3 posts the stop of the server session.
            if (serverController != null) {
                serverController.start3();
            }
            return true;
        case R.string.menu_disconnect:
            if (service != null) {
                VncServerService.disconnect(service);
            }
            return true;
        case R.string.menu_acms_check:
            // The same manual revocation request as DebugService.requestManualRevocation.
            TmServerDeviceService.getInstance().refreshClientDevice();
            return true;
        case R.string.menu_activate_ncm:
            activateNcm();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    private void showLog(String path) {
        StringBuilder log = new StringBuilder();
        try {
            InputStream in = new FileInputStream(path);
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    log.append(new String(buffer, 0, n, "UTF-8"));
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            log.append(e.getMessage());
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_showlog)
                .setMessage(log)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Announces the USB NCM interface ncm0 to the device service, as the system app does with
     * ACTION_START.
     */
    private void activateNcm() {
        boolean present;
        try {
            present = NetworkInterfaceEx.getByName("ncm0") != null;
        } catch (SocketException e) {
            present = false;
        }
        if (!present) {
            Toast.makeText(this, R.string.toast_fail_activate_ncm, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, TmServerDeviceService.class);
        intent.setAction("com.velnenor.drabefen.vncserver.service.TmServerDeviceService.ACTION_START");
        intent.putExtra("interfaces", new String[] { "ncm0" });
        startService(intent);
    }
}
