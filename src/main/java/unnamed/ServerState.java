package unnamed;

/**
 * Only STOPPED maps to status 3; every other state maps to 1.
 */
enum ServerState {
   STOPPED,
   RUNNING
}
