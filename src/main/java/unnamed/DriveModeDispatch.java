/*
 * Carries the drive mode bits of a device status, already masked by the handler, and notifyClient
 * passes them to the listener's deviceStatusChangedCb.
 */
package unnamed;

class DriveModeDispatch
implements ClientCallback2 {
    final VncServerEventHandler handler;
    final int status;

    DriveModeDispatch(VncServerEventHandler vncServerEventHandler, int status) {
        this.handler = vncServerEventHandler;
        this.status = status;
    }

    @Override
    public void notifyClient(VncServerListener vncServerListener) {
        vncServerListener.deviceStatusChangedCb(this.status);
    }
}
