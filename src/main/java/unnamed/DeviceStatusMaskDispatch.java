/*
 * Holds a device status value that the handler passes already masked, and notifyClient reports it
 * unchanged through the listener's deviceStatusChangedCb.
 */
package unnamed;

class DeviceStatusMaskDispatch
implements ClientCallback2 {
    final VncServerEventHandler handler;
    final int status;

    DeviceStatusMaskDispatch(VncServerEventHandler vncServerEventHandler, int status) {
        this.handler = vncServerEventHandler;
        this.status = status;
    }

    @Override
    public void notifyClient(VncServerListener vncServerListener) {
        vncServerListener.deviceStatusChangedCb(this.status);
    }
}
