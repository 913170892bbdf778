// Stand-in for the natives of com.lantarex.dapserver.DapServer (libvncdapserversdk /
// libvncdapserverjni), the DAP attestation server. Each server object keeps its callbacks, its
// run state, the entries stored in it, the licences loaded and the answers set per attestation
// session. open() runs it; close() stops it and reports the stop through the callback bridge
// (notifyCode). Attestation requests come only from a client, so none is made up here.
package com.lantarex.dapserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(DapServer.class)
public class ShadowDapServer {

    /** Reason code reported when the server is stopped by close(). */
    private static final int STOPPED_BY_REQUEST = 0;

    private CallbackBridge callbacks;
    private RequestHandlerAdapter handler;
    private int flags;
    private int arg;
    private boolean running;
    private final Map<String, String[]> entries = new LinkedHashMap<>();
    private final List<String> licenses = new ArrayList<>();
    private final Map<Long, Map<String, Object>> sessions = new HashMap<>();

    @Implementation
    protected void a(int flags, int arg, CallbackBridge callback, RequestHandlerAdapter handler) {
        this.flags = flags;
        this.arg = arg;
        this.callbacks = callback;
        this.handler = handler;
    }

    @Implementation
    protected void a() {
        running = true;
    }

    @Implementation
    protected void c() {
        if (running) {
            running = false;
            sessions.clear();
            callbacks.notifyCode(STOPPED_BY_REQUEST);
        }
    }

    @Implementation
    protected void a(String first, String second, String third) {
        entries.put(first, new String[] {second, third});
    }

    /** Keeps the licence text; the buffer is left as given. */
    @Implementation
    protected void a(String name, byte[] buffer) {
        licenses.add(name);
    }

    @Implementation
    protected void a(String name) {
        entries.remove(name);
    }

    @Implementation
    protected void b(long sessionId) {
        sessions.remove(sessionId);
    }

    @Implementation
    protected void b(long sessionId, String value) {
        session(sessionId).put("string", value);
    }

    @Implementation
    protected void b(long sessionId, String name, int value) {
        session(sessionId).put(name, value);
    }

    @Implementation
    protected void b(long sessionId, boolean value) {
        session(sessionId).put("flag", value);
    }

    @Implementation
    protected void b(long sessionId, String[] values) {
        session(sessionId).put("list", values);
    }

    private Map<String, Object> session(long sessionId) {
        return sessions.computeIfAbsent(sessionId, id -> new HashMap<>());
    }
}
