package unnamed;

import android.graphics.Rect;

import java.util.HashSet;

/**
 * A Runnable used to send the latest size and rotation to the pending listeners
 */
class PendingNotifyTask implements Runnable{
	/**
	 * @param viewport the tracker whose pending listeners are notified
	 */
	PendingNotifyTask(ViewportTracker viewport){
		owner = viewport;
	}
	
	/**
	 * The object referencing the Viewport whose properties are notified to the task
	 */
	final ViewportTracker owner;
	
	@Override
	public final void run() {
		Rect temprect;
		PixelFormat3 tempUpdate;
		HashSet<RectCallback> listPointer;
		
		// Move the pending listeners to the registered ones
		// and keep the old set to notify outside the lock
		synchronized(owner) {
			// Only do whole run if there are pending operations
			if(owner.pendingListeners.isEmpty())
				return;

			// Pending listeners get the last notified state, not the latest one; a newer state
			// reaches them through its own pending size or rotation task.
			temprect = new Rect(owner.notifiedSize);
			tempUpdate = (owner.notifiedRotation != null) ? new PixelFormat3(owner.notifiedRotation) : null;
			
			// The old set is swapped out rather than cleared so it can be iterated outside the
			// lock while new registrations go to a fresh set.
			listPointer = owner.pendingListeners;
			owner.listeners.addAll(owner.pendingListeners);
			owner.pendingListeners = new HashSet<RectCallback>();
		}
		
		// Callbacks run outside the lock so that they may call back into the tracker without
		// deadlock.
		for(RectCallback l : listPointer) {
			l.onRect(temprect);
			l.onUpdate(tempUpdate);
		}
		
	}

}
