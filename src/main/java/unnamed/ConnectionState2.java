/*
 * Three connection states: not yet connected, connected, and disconnected.
 */
package unnamed;

public enum ConnectionState2 {
  NotYetConnected, Connected, Disconnected;
}
