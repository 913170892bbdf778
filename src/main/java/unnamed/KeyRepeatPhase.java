package unnamed;

/**
 * The possible repeat phases of a key once the keyDown has occurred
 */
public enum KeyRepeatPhase {
	/**
	 * Phases are compared with ==, and only the two AWAITING_AUTO_REPEAT and
	 * AWAITING_AUTO_LONGPRESS values alter the deadline.
	 */
	FIRST_DOWN,
	AWAITING_AUTO_REPEAT,
	AWAITING_AUTO_LONGPRESS,
	AWAITING_AUTO_RELEASE,
	NO_AUTO
}
