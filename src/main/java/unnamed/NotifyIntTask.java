/*
 * Plain Runnable that passes one int to inputHandler.onCode; unlike the similar tasks it catches
 * no NullPointerException.
 */
package unnamed;

class NotifyIntTask implements Runnable
{
    final VncServerImpl server;
    final int value;

    @Override
    public void run()
    {
        server.inputHandler.onCode(server, value);
    }

    NotifyIntTask(VncServerImpl server, int i)
    {
        this.server = server;
        value = i;
    }
}
