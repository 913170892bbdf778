/*
 * Runnable that sends the tracker's current rotation to every registered listener when it differs
 * from the last notified one.
 */
package unnamed;

import java.util.HashSet;

class RotationNotifyTask implements Runnable {
	
	RotationNotifyTask(ViewportTracker owner) {
		this.owner = owner;
	}
	
	final ViewportTracker owner;

	@Override
	public final void run() {
		HashSet<RectCallback> listPointer;
		PixelFormat3 tempUpdate;
		synchronized(owner) {
			if(ViewportTracker.sameRotation(owner.rotation, owner.notifiedRotation)) return;

			owner.notifiedRotation = owner.rotation;
			tempUpdate = (owner.notifiedRotation != null) ? new PixelFormat3(owner.notifiedRotation) : null;
			// Listeners are copied under the lock so callbacks run outside it while the set can
			// change.
			listPointer = (HashSet<RectCallback>)owner.listeners.clone();
		}

		for(RectCallback l : listPointer) {
			l.onUpdate(tempUpdate);
		}		
	}
	
}
