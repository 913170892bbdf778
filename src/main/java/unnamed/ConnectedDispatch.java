/*
 * Defers a connected notification: it keeps the client address given at construction, and
 * notifyClient reports it through the listener's connectedCb.
 */
package unnamed;

class ConnectedDispatch
implements ClientCallback2 {
    final VncServerEventHandler handler;
    final String address;

    ConnectedDispatch(VncServerEventHandler vncServerEventHandler, String string) {
        this.handler = vncServerEventHandler;
        this.address = string;
    }

    @Override
    public void notifyClient(VncServerListener vncServerListener) {
        vncServerListener.connectedCb(this.address);
    }
}
