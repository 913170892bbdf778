/*
 * Relays item-added and item-removed events onto its own handler thread, so the registered
 * listener is called off the thread that reported the event; after shutdown clears the handler,
 * new events are dropped.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

public class CallbackDispatcher implements ItemObserver {
	HandlerThread thread;

	Handler handler;

	ItemObserver listener;

	public CallbackDispatcher() {
		thread = new HandlerThread("AudioCapturerCallback", -16);
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	protected synchronized void setListener(ItemObserver listener2) {
		listener = listener2;
	}

	@Override
	public synchronized void onItemAdded(RtpTransmitter item, int index) {
		if (handler != null) {
			// The posted task reads listener when it runs, not now, so a listener set in between
			// still receives the event.
			handler.post(new StartNotifyTask(this, item, index));
		}
	}

	@Override
	public synchronized void onItemRemoved(RtpTransmitter item, int index) {
		if (handler != null) {
			handler.post(new ClientEventTask(this, item, index));
		}
	}

	public synchronized void shutdown() {
		handler = null;
		if (thread != null) {
			thread.quit();
			thread = null;
		}
	}

	@Override
	protected void finalize() {
		shutdown();
	}
}
