package unnamed;

import com.lantarex.vncserver.android.implementation.KeyInputHandler;

/**
 * Performs a timeout check on the given KeyInputHandler object
 * and schedules another timeout check
 *
 */
public class ServiceInitTask implements Runnable{

	public ServiceInitTask(KeyInputHandler keyInputHandler){
		this.service = keyInputHandler;
	}
	
	@Override
	public void run() {
		// The check reschedules itself, so it repeats until the handler stops scheduling.
		KeyInputHandler.checkTimeouts(service);
		KeyInputHandler.scheduleTimeoutCheck(service);
	}
	
	final KeyInputHandler service;

}
