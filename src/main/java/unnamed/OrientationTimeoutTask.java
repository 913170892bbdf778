/*
 * Fires 1500 ms after an orientation request. Under the manager's lock it clears the pending
 * timeout and signals a focus change if the requested orientation was not reached.
 */
package unnamed;

class OrientationTimeoutTask implements Runnable
{
	final BlockingManager manager;
	
	OrientationTimeoutTask(BlockingManager mgr)
	{
		manager = mgr;
	}
    @Override
    public void run() {
        synchronized (manager) {
        	manager.pendingTimeout = null;
            if (manager.currentOrientation != manager.requestedOrientation) {
            	manager.notifyFocusChanged();
            }
        }
    }
}
