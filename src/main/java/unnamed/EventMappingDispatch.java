/*
 * Delivers the initial event mapping, keyed by event code, to a listener; notifyClient passes the
 * same map object the handler built to sendingInitialEventMappingCb.
 */
package unnamed;

import java.util.HashMap;

class EventMappingDispatch
implements ClientCallback2 {
    final VncServerEventHandler handler;
    final HashMap mapping;

    EventMappingDispatch(VncServerEventHandler vncServerEventHandler, HashMap hashMap) {
        this.handler = vncServerEventHandler;
        this.mapping = hashMap;
    }

    @Override
    public void notifyClient(VncServerListener vncServerListener) {
        vncServerListener.sendingInitialEventMappingCb(this.mapping);
    }
}
