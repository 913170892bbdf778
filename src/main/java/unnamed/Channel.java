package unnamed;

/**
 * Handle of a session channel, as returned by openChannel and passed back to write.
 */
public interface Channel {
}
