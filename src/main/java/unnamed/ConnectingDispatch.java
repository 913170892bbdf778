/*
 * Notifies a listener that a connection is starting; notifyClient carries no data and only calls
 * connectingCb.
 */
package unnamed;

class ConnectingDispatch
implements ClientCallback2 {
    final VncServerEventHandler handler;

    ConnectingDispatch(VncServerEventHandler vncServerEventHandler) {
        this.handler = vncServerEventHandler;
    }

    @Override
    public void notifyClient(VncServerListener vncServerListener) {
        vncServerListener.connectingCb();
    }
}
