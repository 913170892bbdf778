/*
 * Runs on the manager's handler when an app's block timeout expires and removes that app's state.
 */
package unnamed;

class BlockTimeoutTask implements Runnable
{
	final AppBlockState state;
	
	BlockTimeoutTask(AppBlockState st)
	{
		state = st;
	}
    @Override
    public void run() {
        state.manager.removeAppState(state.appId);
    }
}
