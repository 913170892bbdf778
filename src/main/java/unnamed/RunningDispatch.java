/*
 * Notifies a listener that the session is running; notifyClient has no payload and calls
 * runningCb.
 */
package unnamed;

class RunningDispatch
implements ClientCallback2 {
    final VncServerEventHandler handler;

    RunningDispatch(VncServerEventHandler vncServerEventHandler) {
        this.handler = vncServerEventHandler;
    }

    @Override
    public void notifyClient(VncServerListener vncServerListener) {
        vncServerListener.runningCb();
    }
}
