/*
 * Reports that the viewer pixel format is unknown by calling the listener's pixelFormatUpdatedCb
 * with null, so that callback receives a null format.
 */
package unnamed;

class UnknownPixelFormatDispatch
implements ClientCallback2 {
    final VncServerEventHandler handler;

    UnknownPixelFormatDispatch(VncServerEventHandler vncServerEventHandler) {
        this.handler = vncServerEventHandler;
    }

    @Override
    public void notifyClient(VncServerListener vncServerListener) {
        vncServerListener.pixelFormatUpdatedCb(null);
    }
}
