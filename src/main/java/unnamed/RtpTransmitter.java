package unnamed;

import java.nio.ByteBuffer;
import java.util.Collection;

public class RtpTransmitter {
	private com.lantarex.r.g nativeTransmitter;

	public RtpTransmitter(String address, ItemObserver listener, int port, int mtu, int bufferSize) throws RtpException {
		nativeTransmitter = new com.lantarex.r.g(this, port, mtu, bufferSize);
		nativeTransmitter.a(address, new com.lantarex.r.b(listener));
	}

	public int registerPayload(PayloadType payloadType) throws RtpException {
		return nativeTransmitter.a(payloadType.getNativeType());
	}

	public void close() {
		nativeTransmitter.b();
	}

	public void setPort(int port) throws RtpException {
		nativeTransmitter.a(port);
	}

	public void send(ByteBuffer data, int position, PayloadType payloadType, int ssrc, int timestamp, boolean marker)
			throws RtpException {
		nativeTransmitter.a(data, position, payloadType.getNativeType(), ssrc, timestamp, marker);
	}

	public void sendTo(ByteBuffer data, int position, PayloadType payloadType, Collection destinations, boolean marker)
			throws RtpException {
		nativeTransmitter.a(data, position, payloadType.getNativeType(), destinations, marker);
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			close();
		} finally {
			super.finalize();
		}
	}
}
