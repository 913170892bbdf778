/*
 * Forwards one event mapping the client asked for, a source code and the code it maps to, to the
 * listener's eventMappingAddedCb when notifyClient runs.
 */
package unnamed;

class EventMappingAddedDispatch
implements ClientCallback2 {
    final VncServerEventHandler handler;
    final int eventCode;
    final int mappedCode;

    EventMappingAddedDispatch(VncServerEventHandler vncServerEventHandler, int eventCode, int mappedCode) {
        this.handler = vncServerEventHandler;
        this.eventCode = eventCode;
        this.mappedCode = mappedCode;
    }

    @Override
    public void notifyClient(VncServerListener vncServerListener) {
        vncServerListener.eventMappingAddedCb(this.eventCode, this.mappedCode);
    }
}
