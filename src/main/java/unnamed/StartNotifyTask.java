/*
 * Runs on the dispatcher's handler thread and forwards an item-added event to whatever listener is
 * set at that moment, dropping the event if none is set.
 */
package unnamed;

class StartNotifyTask implements Runnable {
	final CallbackDispatcher dispatcher;
	final RtpTransmitter transmitter;
	final int code;

	StartNotifyTask(CallbackDispatcher dispatcher2, RtpTransmitter transmitter2, int code2) {
		dispatcher = dispatcher2;
		transmitter = transmitter2;
		code = code2;
	}

	@Override
	public void run() {
		if (dispatcher.listener != null) {
			dispatcher.listener.onItemAdded(transmitter, code);
		}
	}

}
