/*
 * Owns a native sender and connects it to the given address at construction, wrapping the listener
 * for native callbacks; payload registration, port setting and sends are forwarded to it with each
 * PayloadType's native object.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.Collection;

public class RtpTransmitter {
	private com.lantarex.rtp.RtpSender nativeTransmitter;

	public RtpTransmitter(String address, ItemObserver listener, int port, int mtu, int bufferSize) throws RtpException {
		nativeTransmitter = new com.lantarex.rtp.RtpSender(this, port, mtu, bufferSize);
		nativeTransmitter.connect(address, new com.lantarex.rtp.StreamController(listener));
	}

	public int registerPayload(PayloadType payloadType) throws RtpException {
		return nativeTransmitter.sendSession(payloadType.getNativeType());
	}

	public void close() {
		nativeTransmitter.destroy2();
	}

	public void setPort(int port) throws RtpException {
		nativeTransmitter.setTimeout(port);
	}

	public void send(ByteBuffer data, int position, PayloadType payloadType, int ssrc, int timestamp, boolean marker)
			throws RtpException {
		nativeTransmitter.sendToSession(data, position, payloadType.getNativeType(), ssrc, timestamp, marker);
	}

	public void sendTo(ByteBuffer data, int position, PayloadType payloadType, Collection destinations, boolean marker)
			throws RtpException {
		nativeTransmitter.sendToSessionSources(data, position, payloadType.getNativeType(), destinations, marker);
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// close also runs from the finalizer, so a transmitter that is never closed still
			// releases its native sender; super.finalize runs even if close throws.
			close();
		} finally {
			super.finalize();
		}
	}
}
