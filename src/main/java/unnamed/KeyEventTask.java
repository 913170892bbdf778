package unnamed;

import com.lantarex.vncserver.android.implementation.KeyInputHandler;

/**
 * Maps a character key event and sends the resulting key state,
 * or the character events if no key was mapped on a press
 *
 */
public class KeyEventTask implements Runnable{

	/**
	 * Stores the reference to a KeyInputHandler, the 
	 * key value and whether the key is pressed
	 */
	public KeyEventTask(KeyInputHandler service, long when, boolean down) {
		this.service = service;
		this.timestamp = when;
		this.down = down;
	}

	@Override
	public void run() {
		KeyInfo2 keyInfo = KeyInputHandler.getCharMapper(service).lookupByKeyCode(
				timestamp, KeyInputHandler.isEnabled(service));
		// A mapped key is sent for both press and release.
		if(keyInfo != null) {
			KeyInputHandler.sendKeyState(service, down, keyInfo);
		} else if(down) {
			KeyInputHandler.sendCharacterEvents(service, down, timestamp);
		}
		// flush runs in every case, even when nothing was sent.
		service.flush();
	}
	
	/**
	 * The key value of the current key event.
	 */
	final long timestamp;
	/**
	 * True for a press, false for a release
	 */
	final boolean down;
	/** 
	 * The reference to the KeyInputHandler instance of this task
	 */
	final KeyInputHandler service;

}
