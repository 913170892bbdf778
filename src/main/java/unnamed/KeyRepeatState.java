package unnamed;

import com.lantarex.vncserver.android.implementation.KeyInputHandler;

/**
 * Tracks the repeat state of a single held key.
 * States are ordered by their next deadline.
 * 
 */
public class KeyRepeatState implements Comparable{

	/**
	 * @param keyInputHandler the owning handler
	 * @param key the key that went down, copied
	 * @param timestamp the time the key went down
	 */
	public KeyRepeatState(KeyInputHandler keyInputHandler, KeyInfo2 key, long timestamp) {
		this.service = keyInputHandler;
		// The key is copied so later changes to the caller's KeyInfo2 do not alter the stored
		// event.
		this.downEvent = new KeyInfo2(key);
		this.downTime = timestamp;
		this.lastTime = timestamp;
		phase = KeyRepeatPhase.FIRST_DOWN;
	}

	/**
	 * Compares the next deadlines of this and another state
	 */
	public int compareKeyTime(KeyRepeatState other) {
		// The sign of the difference gives the order; for example, deadlines 1500 and 1200 give 1.
		long ret = getNextDeadline() - other.getNextDeadline();
		if(ret == 0) return 0;
		else if(ret > 0) return 1;
		else return -1;
	}
	
	public KeyInfo2 getEvent() {
		return downEvent;
	}

	/*
	 * 5 seconds after the down time while awaiting auto repeat,
	 * otherwise after the last time
	 */
	public long getFirstRepeatTime() {
		// For example, with downTime 1000 and awaiting auto repeat, the first repeat time is 6000.
		long start = (phase == KeyRepeatPhase.AWAITING_AUTO_REPEAT) ? downTime : lastTime;
		return start + 5000L;
	}
	
	public long getAutoRepeatTime() {
		// The first repeat is 1000ms after the key goes down, and later repeats come every 300ms,
		// once lastTime has moved past downTime.
		return lastTime + ((lastTime > downTime) ? 300 : 1000);
	}

	@Override
	public int compareTo(Object another) {
		KeyRepeatState other = (KeyRepeatState)another;
		return compareKeyTime(other);
	}
	
	public long getLongPressTime() {
		// For example, with lastTime 2000 the long press time is 2500.
		return lastTime + 500L;
	}

	public long getNextDeadline() {
		long result = getFirstRepeatTime();

		// The phase decides which earlier deadline can take the place of the 5000ms fallback;
		// other phases always use the fallback.
		if(phase == KeyRepeatPhase.AWAITING_AUTO_REPEAT && getAutoRepeatTime() < result)
			result = getAutoRepeatTime();
		else if(phase == KeyRepeatPhase.AWAITING_AUTO_LONGPRESS && getLongPressTime() < result)
			result = getLongPressTime();

		return result;
	}


	/**
	 * Time of the most recent event for this key
	 */
	public long lastTime;
	/**
	 * The current repeat phase
	 */
	public KeyRepeatPhase phase;
	/**
	 * The KeyInputHandler which this KeyRepeatState is part of
	 */
	public final KeyInputHandler service;
	/**
	 * The time the key went down
	 */
	public final long downTime;
	/**
	 * The key that went down
	 */
	public final KeyInfo2 downEvent;
}
