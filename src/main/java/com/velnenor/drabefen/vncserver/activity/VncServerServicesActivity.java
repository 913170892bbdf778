/*
 * Binds to TmServerDeviceService from onStart to onStop, and keeps a services layout and a set of
 * services. Static accessors that take an activity instance expose these fields and the logger to
 * outside code. A ServicesServiceConnection built with this activity receives the binding.
 */
package com.velnenor.drabefen.vncserver.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.ViewGroup;

import com.velnenor.drabefen.server11.R;
import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

import java.util.Set;
import java.util.logging.Logger;

import unnamed.ClientSetProvider;
import unnamed.ServicesServiceConnection;

public class VncServerServicesActivity extends Activity {
    private static final Logger LOGGER = Logger
            .getLogger("com.velnenor.drabefen.vncserver.activity.VncServerServicesActivity");

    /**
     * The connection object is created once per activity, so the same instance reaches both
     * bindService and unbindService.
     */
    private final ServiceConnection serviceConnection = new ServicesServiceConnection(this, null);

    private ViewGroup servicesLayout;

    /**
     * Raw Set; it stays null until setServices stores one.
     */
    private Set services;

    public static ViewGroup getServicesLayout(VncServerServicesActivity activity) {
        return activity.servicesLayout;
    }

    /**
     * Returns the value just stored, like an assignment expression.
     */
    public static Set setServices(VncServerServicesActivity activity, Set services) {
        return activity.services = services;
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    public static Set getServices(VncServerServicesActivity activity) {
        return activity.services;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_services);

        // Null until onCreate runs.
        servicesLayout = (ViewGroup) findViewById(R.id.services_layout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, TmServerDeviceService.class);
        // The action carries ClientSetProvider's class name. Intents with different actions are
        // not equal under Intent.filterEquals, so the service can return a separate binder for
        // this action.
        intent.setAction(ClientSetProvider.class.getName());
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the bind in onStart. Unbinding a connection that is not bound throws
        // IllegalArgumentException, so these two calls must stay in matching lifecycle callbacks.
        unbindService(serviceConnection);
    }
}
