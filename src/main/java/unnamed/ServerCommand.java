/*
 * Commands a server state can carry; their ordinals are written into parcels.
 */
package unnamed;

public enum ServerCommand {
    LISTEN,
    CONNECT,
    DENY_CONN,
    ACCEPT_CONN,
    RESET;
}
