/*
 * Runnable that, when run, asks the server's serverThread to quit.
 */
package unnamed;

class QuitHandlerTask implements Runnable
{
    final VncServerImpl server;

    @Override
    public void run()
    {
        server.serverThread.quit();
    }

    QuitHandlerTask(VncServerImpl server)
    {
        this.server = server;
    }
}
