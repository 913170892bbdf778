package unnamed;

import com.lantarex.cdb.CdbSession;
import com.lantarex.cdb.ConnectionSpec;
import com.lantarex.cdb.SendCommandSink;

/**
 * Client side of a remote CDB service: starts and stops it and sends it requests.
 */
public abstract class RectUpdater extends ClientRequest {
    private final CdbSession session;
    private final SendCommandSink sink;

    protected RectUpdater(CdbSession session, ConnectionSpec info, SendCommandSink sink) {
        super(info.getSpec());
        this.session = session;
        this.sink = sink;
    }

    public abstract void start();

    public abstract void stop();

    public abstract void onUpdate(int code) throws ErrorCodeException;

    public abstract void writeRectRange(int index, int flags, int width, byte[] data, int size, int limit)
            throws ErrorCodeException;

    /**
     * Sends the whole of {@code data}.
     */
    public void writeRect(int index, int flags, int width, byte[] data) throws ErrorCodeException {
        writeRectRange(index, flags, width, data, 0, data.length);
    }
}
