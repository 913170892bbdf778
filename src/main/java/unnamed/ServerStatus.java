package unnamed;

/**
 * Enumeration to describe the status of Drabefen VNC Server.
 */
 public enum ServerStatus {
    /** Server is stopped */
    DISCONNECTED,

    /** Server is waiting for client TCP connection */
    LISTENING,

    /** Client is trying to connect */
    CONNECTING,

    /** Client waits for accept/deny from user*/
    ACCEPTING,

    /** Client connection executing VNC session */
    RUNNING,

    ERROR;

    ServerStatus() {
    }
}
