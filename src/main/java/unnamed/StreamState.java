/*
 * States of an OutboundStream, from stopped through listening to running, blocked or paused.
 */
package unnamed;

enum StreamState {
	STOPPED, LISTENING, RUNNING, BLOCKED, PAUSED;

	private StreamState() {
	}
}
