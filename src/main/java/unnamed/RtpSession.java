package unnamed;

public class RtpSession {
	private com.lantarex.r.f nativeSession;

	public RtpSession(String name, SessionListener2 listener, int keepAliveInterval, int bufferSize, int flags,
			boolean secure) throws RtpException {
		nativeSession = new com.lantarex.r.f(this, name, new com.lantarex.r.c(listener), keepAliveInterval, bufferSize,
				flags, secure);
	}

	public void close() {
		nativeSession.b();
	}

	public void setPort(int port) throws RtpException {
		nativeSession.a(port);
	}

	public void start() throws RtpException {
		nativeSession.c();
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
