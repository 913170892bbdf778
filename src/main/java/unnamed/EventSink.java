package unnamed;

import com.lantarex.cdb.CdbSession;
import com.lantarex.cdb.ConnectionSpec;
import com.lantarex.cdb.ReceiveCommandSink;

/**
 * Server side of a CDB service offered to the remote end.
 */
public abstract class EventSink extends ServerRequest {
    private final CdbSession session;
    private final ReceiveCommandSink sink;

    protected EventSink(CdbSession session, ConnectionSpec info, ReceiveCommandSink sink) {
        super(info.getSpec());
        this.session = session;
        this.sink = sink;
    }
}
