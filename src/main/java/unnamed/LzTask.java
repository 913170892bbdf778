package unnamed;

/**
 * A task that removes itself from its server before it is executed.
 */
abstract class LzTask implements Runnable
{
    final VncServerImpl owner;

    LzTask(VncServerImpl owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Removed from the server first, so the task is no longer listed while it runs.
        owner.removeTask(this);
        execute();
    }

    /**
     * Execute.
     */
    public abstract void execute();
}
