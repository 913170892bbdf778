// Stand-in for the natives of com.lantarex.cdb.CdbSession (libvnccdbsdk / libvnccdbjni), a CDB
// session. Each session object keeps its connection settings, its callback adapter and the
// licences loaded. start() reports the session running (state 1) and stop() reports it stopped
// (state 3) through CallbackAdapter.sendObject. openSession builds the SendCommand for a service,
// numbering the services of the session from 1. What the client does is raised, as the native side
// raises it, through announce() (its services, CallbackAdapter.sendList) and end() (it went away:
// the session stops as stop() does).
package com.lantarex.cdb;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;


@DoNotInstrument
@Implements(CdbSession.class)
public class ShadowCdbSession {

    private static final int RUNNING = 1;
    private static final int STOPPED = 3;

    @RealObject
    private CdbSession realSession;

    private ConnectionInfo connection;
    private CallbackAdapter adapter;
    private final List<String> licenses = new ArrayList<>();
    private boolean running;
    private int nextServiceId = 1;

    @Implementation
    protected void a(ConnectionInfo session, CallbackAdapter sink) {
        connection = session;
        adapter = sink;
    }

    /** Keeps the licence text; the buffer is left as given. */
    @Implementation
    protected void a(String key, byte[] buffer) {
        licenses.add(key);
    }

    @Implementation
    protected void b() {
        running = true;
        adapter.sendObject(RUNNING, connection.getName());
    }

    @Implementation
    protected void c() {
        if (running) {
            running = false;
            adapter.sendObject(STOPPED, connection.getName());
        }
    }

    /** The client announces its services by name. */
    public void announce(String... names) {
        List<ConnectionSpec> specs = new ArrayList<>();
        for (String name : names) {
            specs.add(new ConnectionSpec(0, name, 0, 0, 0, 0));
        }
        adapter.sendList(0, 0, specs);
    }

    /** The client went away. */
    public void end() {
        c();
    }

    @Implementation
    protected SendCommand a(ConnectionSpec info, SendCommandSink sink) {
        SendCommand command = new SendCommand(realSession, info, sink);
        ReflectionHelpers.setField(command, "serviceId", nextServiceId++);
        return command;
    }
}
