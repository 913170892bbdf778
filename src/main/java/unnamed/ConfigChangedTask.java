/*
 * Runnable posted by ScreenReceiver on a configuration change; it makes the server recompute its
 * flip mode through updateFlipMode.
 */
package unnamed;

class ConfigChangedTask implements Runnable
{
    final ScreenReceiver receiver;

    @Override
    public void run()
    {
        receiver.server.updateFlipMode();
    }

    ConfigChangedTask(ScreenReceiver receiver)
    {
        this.receiver = receiver;
    }
}
