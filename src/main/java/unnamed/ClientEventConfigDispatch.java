/*
 * Wraps a client event configuration received by the server event handler, so that notifyClient
 * can hand that same record to a listener's clientEventConfigReceivedCb.
 */
package unnamed;

class ClientEventConfigDispatch
implements ClientCallback2 {
    final VncServerEventHandler handler;
    final ExtendedRecord eventConfiguration;

    ClientEventConfigDispatch(VncServerEventHandler vncServerEventHandler, ExtendedRecord extendedRecord) {
        this.handler = vncServerEventHandler;
        this.eventConfiguration = extendedRecord;
    }

    @Override
    public void notifyClient(VncServerListener vncServerListener) {
        vncServerListener.clientEventConfigReceivedCb(this.eventConfiguration);
    }
}
