/*
 * Channel state: a token, a data callback, a session type, and a closed flag that starts false.
 */
package unnamed;

class SessionInfo implements Channel
{
    String token;
    DataCallback handler;
    int sessionType;
    boolean closed;

    SessionInfo()
    {
        closed = false;
    }
}
