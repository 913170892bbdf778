/*
 * Runnable that applies the screen state chosen by ScreenReceiver, true meaning the screen went
 * off, through the server's setDisplayFlag.
 */
package unnamed;

class ScreenStateTask implements Runnable
{
    final ScreenReceiver receiver;
    final boolean flag;

    @Override
    public void run()
    {
        receiver.server.setDisplayFlag(flag);
    }

    ScreenStateTask(ScreenReceiver receiver, boolean flag)
    {
        this.receiver = receiver;
        this.flag = flag;
    }
}
