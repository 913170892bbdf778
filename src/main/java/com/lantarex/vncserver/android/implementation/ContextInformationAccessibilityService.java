package com.lantarex.vncserver.android.implementation;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import java.util.HashSet;

import unnamed.AccessibilityCallbacks;

/**
 * Accessibility service that reports the component of each new window to the registered
 * listeners, and tells them when the service is connected (not suspended) or gone (suspended).
 */
public class ContextInformationAccessibilityService extends AccessibilityService {

    private static final HashSet<AccessibilityCallbacks> listeners = new HashSet<AccessibilityCallbacks>();

    private static boolean connected = false;

    public static void addListener(AccessibilityCallbacks listener) {
        synchronized (listeners) {
            listeners.add(listener);
            if (connected) {
                listener.onSuspendChanged(false);
            }
        }
    }

    public static void removeListener(AccessibilityCallbacks listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private static void setConnected(boolean value) {
        synchronized (listeners) {
            connected = value;
            for (AccessibilityCallbacks listener : listeners) {
                listener.onSuspendChanged(!value);
            }
        }
    }

    @Override
    protected void onServiceConnected() {
        setConnected(true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        setConnected(false);
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || event.getPackageName() == null || event.getClassName() == null) {
            return;
        }
        ComponentName component = new ComponentName(event.getPackageName().toString(),
                event.getClassName().toString());
        synchronized (listeners) {
            for (AccessibilityCallbacks listener : listeners) {
                listener.onComponentChanged(component);
            }
        }
    }

    @Override
    public void onInterrupt() {
    }
}
