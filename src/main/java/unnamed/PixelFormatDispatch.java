/*
 * Passes a viewer pixel format to the listener's pixelFormatUpdatedCb; the handler hands it a new
 * PixelFormat3 built from the reported one.
 */
package unnamed;

class PixelFormatDispatch
implements ClientCallback2 {
    final VncServerEventHandler handler;
    final PixelFormat3 pixelFormat;

    PixelFormatDispatch(VncServerEventHandler vncServerEventHandler, PixelFormat3 pixelFormat3) {
        this.handler = vncServerEventHandler;
        this.pixelFormat = pixelFormat3;
    }

    @Override
    public void notifyClient(VncServerListener vncServerListener) {
        vncServerListener.pixelFormatUpdatedCb(this.pixelFormat);
    }
}
