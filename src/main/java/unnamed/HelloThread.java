/*
 * Waits on the owner's hello socket for the first datagram, then starts the owner transmitting
 * back to that datagram's sender address and port and notifies the host callbacks. Unless no
 * socket was present at the start, it ends by calling onHelloFinished, so the owner forgets the
 * socket and the thread.
 */
package unnamed;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.logging.Level;

class HelloThread extends Thread {
	final OutboundStream owner;

	HelloThread(OutboundStream o) {
		owner = o;
	}

	@Override
	public void run() {
		DatagramSocket helloSocket2;
		// The socket is read under the owner's lock because closeStreams and onHelloFinished
		// change it; if it is already gone, the thread exits at once.
		synchronized (owner) {
			helloSocket2 = owner.helloSocket;
			if (helloSocket2 == null) {
				return;
			}
		}
		// One byte is enough because only the sender's address and port are used; longer datagrams
		// are truncated.
		byte data[] = new byte[1];
		try {
			DatagramSocket helloSocket = helloSocket2;
			DatagramPacket helloPacket = new DatagramPacket(data, data.length);
			if (DrabeFenServerDebug.DBG) {
				OutboundStream.logger.info("Waiting for hello packet");
			}
			helloSocket.receive(helloPacket);

			// We got a packet, so the client on the other side is
			// now ready to receive RTP. Try to start transmitting.
			InetAddress remoteAddress = helloPacket.getAddress();
			if (DrabeFenServerDebug.DBG) {
				OutboundStream.logger.info("Hello received from rtp://" + remoteAddress.getHostAddress() + ":"
						+ Integer.toString(helloPacket.getPort()));
			}
			helloSocket.close();
			owner.startTransmitting(remoteAddress, helloPacket.getPort());

			ClientListener2 callbacks = owner.getHost().getCallbacks();
			if (callbacks != null) {
				callbacks.onRectChanged(0x10, 0x2, owner.payloadType);
			}
		} catch (SocketException e) {
		} catch (Exception e) {
			if (DrabeFenServerDebug.DBG_INSECURE) {
				OutboundStream.logger.log(Level.WARNING, "Hello thread failed with unexpected exception", e);
			} else if (DrabeFenServerDebug.DBG) {
				OutboundStream.logger.log(Level.WARNING, "Hello thread failed with unexpected exception: " + e);
			}
		}
		if (DrabeFenServerDebug.DBG) {
			OutboundStream.logger.info("Hello thread stopping");
		}
		owner.onHelloFinished();
	}
}
