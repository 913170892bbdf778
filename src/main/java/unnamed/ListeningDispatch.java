/*
 * Tells a listener that the server has started listening; notifyClient passes the address string
 * stored at construction to listeningCb.
 */
package unnamed;

class ListeningDispatch
implements ClientCallback2 {
    final VncServerEventHandler handler;
    final String address;

    ListeningDispatch(VncServerEventHandler vncServerEventHandler, String string) {
        this.handler = vncServerEventHandler;
        this.address = string;
    }

    @Override
    public void notifyClient(VncServerListener vncServerListener) {
        vncServerListener.listeningCb(this.address);
    }
}
