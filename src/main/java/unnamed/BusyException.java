package unnamed;

/**
 * Thrown when the remote control service reports it is busy (result 5).
 */
public class BusyException extends DefaultSession
{

}
