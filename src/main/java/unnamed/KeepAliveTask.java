/*
 * Holds its session only weakly, so a pending post does not keep the session alive; once it is
 * collected, run does nothing and the rescheduling stops.
 */
package unnamed;

import java.lang.ref.WeakReference;

class KeepAliveTask implements Runnable {
	private final WeakReference sessionRef;

	public KeepAliveTask(KeepAliveRtpSession session) {
		this.sessionRef = new WeakReference(session);
	}

	@Override
	public void run() {
		KeepAliveRtpSession session = (KeepAliveRtpSession) this.sessionRef.get();
		if (session != null) {
			session.keepAlive();
		}
	}
}
