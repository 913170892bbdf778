/*
 * Runnable that drains the KeyInputHandler's motion queue, stamping the last touch time and move
 * state before forwarding each event, and stops at the first null dequeue.
 */
package unnamed;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.lantarex.vncserver.android.implementation.KeyInputHandler;

/**
 * Forwards the queued motion events of a KeyInputHandler
 * until the queue is empty
 * 
 **/
public class MotionEventPump implements Runnable{
	
	public MotionEventPump(KeyInputHandler service)
	{
		this.keyInputHandler = service;
		
	}
	
	@Override
	public void run() {
		MotionEvent e;
		do {
			e = this.keyInputHandler.dequeueMotionEvent();
			if(e != null) {
				KeyInputHandler.setLastTouchTime(keyInputHandler, SystemClock.uptimeMillis());
				KeyInputHandler.setLastWasMove(keyInputHandler, KeyInputHandler.isMotionMove(e));
				KeyInputHandler.forwardMotion(keyInputHandler, e);
				// Recycled only after forwarding, so the event must not be used past this point.
				e.recycle();
			}
		} while(e != null);
	}
	
	final KeyInputHandler keyInputHandler;

}
