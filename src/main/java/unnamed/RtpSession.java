/*
 * Thin wrapper that owns a native receiver object: setPort and start delegate to it, close
 * releases it, and finalize calls close as a fallback for callers that never do.
 */
package unnamed;

public class RtpSession {
	private com.lantarex.rtp.SrtpReceiver nativeSession;

	public RtpSession(String name, SessionListener2 listener, int keepAliveInterval, int bufferSize, int flags,
			boolean secure) throws RtpException {
		nativeSession = new com.lantarex.rtp.SrtpReceiver(this, name, new com.lantarex.rtp.ChannelControl(listener), keepAliveInterval, bufferSize,
				flags, secure);
	}

	public void close() {
		nativeSession.release();
	}

	public void setPort(int port) throws RtpException {
		nativeSession.setMark(port);
	}

	public void start() throws RtpException {
		nativeSession.start();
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
