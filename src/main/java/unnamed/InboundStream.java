/*
 * Advertises a receive-side RTP endpoint. buildLaunchUri builds a launch URI on a fixed port and
 * picks a payload type that appears both in the client's request and in this stream's profile, and
 * only then opens a KeepAliveRtpSession. checkAccess and stop close that session again. Opening
 * and closing are synchronized on the instance, and each reports a status (1 or 3) plus a callback
 * to the host.
 */
package unnamed;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.util.logging.Level;
import java.util.logging.Logger;

public class InboundStream extends AbstractStream {

	private static final Logger logger = Logger.getLogger("com.lantarex.drabefen.rtp.client");

	/**
	 * Non-null only while receiving; startReceiving and stopReceiving both test it, so repeated
	 * calls do nothing.
	 */
	private RtpSession receiver;
	private ServiceInfo profile;
	private int payloadType;
	private String host2;

	private synchronized void startReceiving(String uri, int port) {
		if (this.receiver == null) {
			if (DrabeFenServerDebug.DBG) {
				logger.info("Streaming starting.");
			}

			try {
				// Without a profile, the session gets 4800 and 340 for its two size arguments.
				this.receiver = new KeepAliveRtpSession(uri, this.profile, 0,
						this.profile != null ? this.profile.getMaxVersion().intValue() : 4800,
						this.profile != null ? this.profile.getMinVersion().intValue() : 340, true);

				this.receiver.setPort(port);
				ClientListener2 callbacks = this.getHost().getCallbacks();

				if (callbacks != null) {
					callbacks.onRectChanged(0x20, 0x2, this.payloadType);
				}

				this.setStatus(1);
			} catch (RtpException e) {
				if (DrabeFenServerDebug.DBG_INSECURE) {
					logger.log(Level.SEVERE, "Could start the received on the RTPClient specific port", e);
				} else {
					logger.log(Level.SEVERE,
							new StringBuilder().append("Could start the received on the RTPClient specific port: ")
									.append(e).toString());
				}
				// If the session was built but setPort threw, it is closed and cleared here; if
				// the constructor threw, receiver is still null.
				if (this.receiver != null) {
					this.receiver.close();
					this.receiver = null;
				}
			}
		} else if (DrabeFenServerDebug.DBG) {
			logger.info("RTPReceiver already exists.");
		}
	}

	private synchronized void stopReceiving() {
		// Status 3 and the host callback are issued only when a receiver actually existed.
		if (this.receiver != null) {
			if (DrabeFenServerDebug.DBG) {
				logger.info("RTPReceiver stopping");
			}
			this.receiver.close();
			this.receiver = null;
			ClientListener2 callbacks = this.getHost().getCallbacks();

			if (callbacks != null) {
				callbacks.onSizeChanged(0x20, 0x2);
			}
			this.setStatus(3);
		}
		if (DrabeFenServerDebug.DBG) {
			logger.info("Streaming ended.");
		}
	}

	protected InboundStream() {
		super(null, null);
	}

	@Override
	public String getLabel() {
		return TransportNames.rtpTransport;
	}

	@Override
	public String buildLaunchUri(int status, ConnectionState appState, String appId, String uri) {
		int port = 5000;
		this.host2 = uri;
		String payloads;
		if (appState != null && appState.getServiceInfo() != null) {
			payloads = appState.getServiceInfo().host;
		} else {
			// Without a service info, the client's list defaults to the single type 99.
			payloads = "99";
		}

		uri = new StringBuilder().append(this.getLabel()).append("://").append(this.host2).append(':').append(port)
				.toString();

		if (DrabeFenServerDebug.DBG) {
			logger.info(new StringBuilder().append("launch using URL ").append(uri).toString());
			logger.info(new StringBuilder().append("ClientProfile requested payload type ").append(payloads).toString());
		}

		String[] payloadParts = payloads.split(",");
		String[] remoteParts = profile.getName().split(",");

		payloadType = -1;

		// Pick the first server-supported payload type that the client also requested
		for (String remote : remoteParts) {
			for (String nogotiated : payloadParts) {
				// The payloadType == -1 test keeps the first match in profile order and ignores
				// later ones; for example, profile 0,99 and client 98,99 give 99. A non-numeric
				// match throws NumberFormatException out of this method.
				if (remote.equals(nogotiated) && payloadType == -1) {
					payloadType = Integer.parseInt(remote);
				}
			}
		}

		if (payloadType != -1) {
			startReceiving(uri, port);
		} else {
			if (DrabeFenServerDebug.DBG) {
				logger.info("The Client requested a payload type the server does not support");
			}
			// An empty URI tells the caller that no common payload type was found and nothing was
			// started.
			uri = "";
		}
		return uri;
	}

	@Override
	public boolean checkAccess(int connectionFlags, ConnectionState appState) {
		if (DrabeFenServerDebug.DBG) {
			logger.info("Terminated");
		}
		stopReceiving();
		return true;
	}

	@Override
	public String getCategory() {
		return "in";
	}

	@Override
	public String getDescription() {
		if (profile.isEnabled()) {
			return "free";
		} else {
			return "busy";
		}

	}

	@Override
	public String getSubtype() {
		return "application";
	}

	@Override
	public int getMode() {
		return 4;
	}

	public void stop() {
		stopReceiving();
	}

	@Override
	public int getPriority() {
		return -268435454;
	}

	@Override
	public AppConfig getMetadata() {
		AppConfig app = super.getMetadata();
		// The payload list and version range are added only when a profile is set; otherwise the
		// base metadata is returned unchanged.
		if (profile != null) {
			app.payloadTypes = profile.getName();
			app.minVersion = profile.getMinVersion();
			app.maxVersion = profile.getMaxVersion();
		}
		return app;
	}
}
