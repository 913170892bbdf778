package unnamed;

import com.lantarex.vncserver.android.implementation.KeyInputHandler;

/**
 * Processes any pending key and schedules the next repeat
 */
public class ServiceResetTask implements Runnable{

	public ServiceResetTask(KeyInputHandler service){ 
		this.service = service;
	}

	/**
	 *	Processes any pending key, then schedules the next repeat
	 */
	@Override
	public void run() {
		// The pending key is processed before the next repeat is scheduled.
		KeyInputHandler.processPendingKey(service);
		KeyInputHandler.scheduleRepeat(service);
	}

	/**
	 * Holds the reference to the key input handler for this task
	 */
	final KeyInputHandler service;

}
