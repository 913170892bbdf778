package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs the owner's processing on the looper's thread when message 1 arrives.
 */
class ServiceHandler extends Handler {

    final ServiceOwner owner;

    /**
     * Creates a ServiceHandler object.
     * 
     * @param owner
     *            owner of this object.
     * @param loop
     *            message loop object.
     */
    ServiceHandler(final ServiceOwner owner, final Looper loop) {
        super(loop);
        this.owner = owner;
    }

    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {
        case 1:
            owner.process();
            return;
        default:
            // Any other message code falls back to the default Handler handling.
            super.handleMessage(msg);
            return;
        }
    }
}
