package com.lantarex.drabefen;

import unnamed.AbstractRequestHandler;
import unnamed.ServerListener2;

/**
 * Dispatcher for callbacks from the native device to the listener.
 */
public class EventDispatcher {

    /**
     * Returns an instance of {@code EventDispatcher} listener.
     *
     * @param listener the callback listener instance
     * @param observer the observer for connection requests
     * @param service  the service bound to the created object
     */
    public EventDispatcher(final ServerListener2 listener,
                           final AbstractRequestHandler observer,
                           final DrabeFenUpnpDevice service) {
        this.listener = listener;
        this.observer = observer;
        this.device = service;
    }

    public void stop() {
        listener.onStart();
    }

    /**
     * Releases the multicast lock of the device and notifies the listener.
     */
    public void releaseService(int handle) {
        // This callback balances the acquireLock taken in stop.
        device.releaseLock();
        listener.onError(handle);
    }

    /**
     * Notifies the listener with the service registered for {@code handle}.
     */
    public void attachService(int session, int handle) {
        // The service may be null if the handle is not registered.
        listener.onSession(session, device.getService(handle));
    }

    public void send(int port, int handle, byte[] request) {
        listener.onData(port, handle, request);
    }

    public void setDevice(int session, UpnpDevice clientInfo) {
        listener.onClientConnected(session, clientInfo);
    }

    public void setProperty(int handle, final String property1, final String property2) {
        listener.onAuth(handle, property1, property2);
    }

    public void setName(String hwid) {
        listener.onMessage(hwid);
    }

    public void setPort(String ipAddress, int port) {
        listener.onEvent(ipAddress, port);
    }

    /** Passes a request to the observer if there is one, else to the listener. */
    public void connect(String host, int port, int handle, Token token) {
        // With an observer present, the listener never receives the request, and only the observer
        // gets the token.
        if (observer != null) {
            observer.handle(host, port, device.getService(handle), token);
        } else {
            listener.onRequest(host, port,device.getService(handle));
        }
    }

    public void notifyPeer(String hwid, int port, String filename1) {
        listener.onNotify(hwid, port, filename1);
    }

    public void setAddress(String hwid, String filename) {
        listener.onPair(hwid, filename);
    }

    public boolean checkAccess(String value1, String value2, boolean print) {
        return listener.isAllowed(value1,value2,print);
    }

    public void unsubscribe(int handle) {
        listener.onResize(handle);
    }

    public void updateProperty(int handle, String name, String value) {
        listener.onFile(handle, name, value);
    }


    public void stopService(int handle) {
        listener.onClose(handle);
    }

    public void destroyService(int handle) {
        listener.onRelease(handle);
    }

    private ServerListener2 listener;

    private AbstractRequestHandler observer;

    private DrabeFenUpnpDevice device;
}
