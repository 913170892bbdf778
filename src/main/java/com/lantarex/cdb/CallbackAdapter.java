/*
 * Forwards session callbacks to a SessionListener and passes most arguments through unchanged.
 * sendList is the one exception: it turns a list of ConnectionSpec wrappers into their RequestInfo
 * values before delivering them.
 */
package com.lantarex.cdb;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import unnamed.SessionListener;

public class CallbackAdapter {
    private SessionListener listener;

    CallbackAdapter(SessionListener l) {
        listener = l;
    }

    public void start() {
        listener.onConnected();
    }

    public void forwardList(int first, int second, List values) {
        listener.onResponse(first, second, values);
    }

    public void sendList(int first, int second, List conns) {
        // Every element must be a ConnectionSpec or the cast throws ClassCastException. An empty
        // list reaches onMessage as an empty Vector.
        Vector specs = new Vector(conns.size());
        Iterator i = conns.iterator();
        while (i.hasNext()) {
            specs.add(((ConnectionSpec) i.next()).getSpec());
        }
        listener.onMessage(first, second, specs);
    }

    public void sendObject(int type, Object value) {
        listener.onEvent(type, value);
    }

    public void sendRecord(String first, int code, String second) {
        listener.onError(first, code, second);
    }
}
