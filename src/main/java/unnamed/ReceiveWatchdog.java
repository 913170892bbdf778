package unnamed;

import android.os.SystemClock;

import java.io.IOException;
import java.util.TimerTask;

/**
 * Called periodically to check the time since the last data was received. If it is longer than 2 seconds, the
 * connection's input and output are closed, terminating the connection.
 */
class ReceiveWatchdog extends TimerTask {

	final AapHandshake connection;

	ReceiveWatchdog(AapHandshake connection) {
		this.connection = connection;
	}

	@Override
	public void run() {
		// Uses uptime millis, the same clock ReadThread stamps on each receive, so the 2000 ms gap
		// ignores wall-clock changes and deep sleep.
		long lastTime = this.connection.reader.getLastReceiveTime();
		long t = SystemClock.uptimeMillis();
		if(t - lastTime > 2000) {
			AapBearerProvider.log.severe("Frame receive timeout, now: " + t + " last: " + lastTime);
			try {
				// Closing the streams is the only action taken; the reader and writer threads fail
				// on their next I/O and end the connection.
				this.connection.input.close();
				this.connection.output.close();
			} catch (IOException e) {
				/* ignore */
			}
		}
	}
}
