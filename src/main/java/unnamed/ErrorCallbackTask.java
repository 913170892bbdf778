/*
 * Plain Runnable that logs an error code with its exception and passes both to
 * inputHandler.onFailure. It is not an LzTask, so it does not remove itself from the server, and a
 * NullPointerException from the call is swallowed.
 */
package unnamed;

class ErrorCallbackTask implements Runnable
{
    final VncServerImpl server;
    final int code;
    final Exception error;

    @Override
    public void run()
    {
        VncServerImpl.logger.info((new StringBuilder()).append("Error: code ").append(code).append(" exc: ").append(error).toString());
        try
        {
            server.inputHandler.onFailure(server, code, error);
        }
        catch (NullPointerException nullpointerexception)
        {
        }
    }

    ErrorCallbackTask(VncServerImpl server, int i, Exception exception)
    {
        this.server = server;
        code = i;
        error = exception;
    }
}
