package unnamed;

import android.graphics.Rect;

import java.util.HashSet;

/**
 * Runnable which compares the size of a viewport against the 
 * last notified size and notifies the listeners of a change
 */
class SizeNotifyTask implements Runnable {

	/**
	 * Constructor stores the reference to the tracker
	 * @param owner tracker to be evaluated against
	 */
	SizeNotifyTask(ViewportTracker owner) {
		this.owner = owner;
	}
	
	@Override
    public final void run() {
		Rect temprect;
		HashSet<RectCallback> listPointer;
		
		synchronized(owner) {
			// Posting the task several times results in only one notification per distinct size.
			if(owner.size.equals(owner.notifiedSize)) return;

			// notifiedSize is updated before the callbacks run so that a repeated post is a no-op.
			owner.notifiedSize.set(owner.size);
			temprect = new Rect(owner.notifiedSize);
			// A cloned set is iterated so listeners added concurrently do not disturb the loop.
			listPointer = (HashSet<RectCallback>)owner.listeners.clone();
		}
		
		for(RectCallback l : listPointer) {
			l.onRect(temprect);
		}
	}
	
	final ViewportTracker owner; 

}
