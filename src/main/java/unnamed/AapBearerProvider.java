package unnamed;

import android.content.Context;

import java.util.logging.Logger;

/**
 * Bearer over the Android Accessory Protocol; the reader and writer threads are shared statics.
 */
public class AapBearerProvider implements ServerSession {

    static final Logger log = Logger.getLogger("com.lantarex.bearer.aap");

    /**
     * Handshake prefixes: device, host, and framing v02, which ends in four zero bytes.
     */
    static final byte[] devHeader = {(byte)0xff, (byte)0xff, 0, 0, 10, 10, 68, 69, 86};
    static final byte[] hostHeader = {(byte)0xff, (byte)0xff, 0, 0, 10, 10, 72, 79, 83, 84};
    static final byte[] v02Header = {(byte)0xff, (byte)0xff, 0, 0, 10, 10, 118, 48, 50, 0, 0, 0};


    static ReadThread bearerListener;
    static WriteThread bearerHandle;

    public AapBearerProvider(Context ctx) {

    }


    @Override
    public Transport openSession(CommandParser input, BearerCallback callback) {
        // The context and callback are not kept.
        return new AapConnection(this, this, input);
    }

    @Override
    public ServerInfo2 getServerInfo() {
        return new AapBearerInfo(this);
    }
}
