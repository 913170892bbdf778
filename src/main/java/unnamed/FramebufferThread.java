package unnamed;

import android.graphics.Rect;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread that captures the framebuffer from the RemoteControlService
 * and passes the updates on to the server
 *
 */
class FramebufferThread extends VncThread {
	
	/**
	 * Initializes the last width and height to -1 and creates
	 * a new Latency tracker instance
	 * 
	 * @param conn
	 */
	FramebufferThread(ServerThread conn) {
		super(conn);
		// -1 can never match a real size, so the first frame always counts as a size change and
		// forces a full update.
		lastWidth = lastHeight = -1;
		captureHelper = new LatencyTracker(conn);
	}

	/**
	 * Detaches from the RemoteControlService if a descriptor is 
	 * still held and clears the descriptor
	 */
	@Override
	public void shutdown() {
		// The descriptor is checked and cleared under the connection lock so a capture in progress
		// does not see a half-detached state.
		synchronized(owner.getLock()) {
			if(owner.getHost().getDescriptor() != null) {
				try {
					RemoteControlClient rcs = owner.getHost().getRemoteControl();
					if(rcs != null)
						rcs.detach();
				} catch(IllegalStateException e) {

				} catch (RemoteControlException e) {
					
				} catch(Throwable t) {
					log.log(Level.SEVERE,
						"Unknown exception when attempting to change state", t);
				}

				owner.getHost().setDescriptor((ParcelFileDescriptor) null);
			}
		}

		super.shutdown();
	}

	/**
	 * Captures frames at most every 16ms while running, falling back on
	 * polling when incremental updates fail and blanking the screen while
	 * capture is unavailable
	 */
	@Override
	protected void execute() throws ProtocolException2 {
		try {
			Rect reg = new Rect();
			boolean forceUpdate = true;
			boolean unavailable = false;
			long frameTime = -1;

			setName("FbThread");

			boolean incremental = false;
			boolean incEnable = true;

			while(isRunning()) {
				// While capture is unavailable each loop waits 600ms before retrying.
				if(unavailable)
					owner.setTime(600);

				captureHelper.onSkip();
				owner.setFlags(true, true);
				captureHelper.onFlush();

				try {
					RemoteControlClient rcs = owner.getHost().getRemoteControl();

					if(frameTime != -1) {
						// The target is 16ms per frame; for example, if 10ms have passed since the
						// last frame, the thread waits 6ms.
						long delay = 16 - (SystemClock.uptimeMillis() - frameTime);
						if(frameTime != -1 && delay > 0 && delay <= 16)
							owner.setTime(delay);

					}

					frameTime = SystemClock.uptimeMillis();

					// A dirty host forces the status to be refreshed even when the size is
					// unchanged.
					forceUpdate = owner.getHost().isDirty() || forceUpdate;

					captureHelper.startSample(incremental);
					// If no remote client is present this throws a NullPointerException, which the
					// outer Throwable handler logs and then ends the thread.
					rcs.getDisplayRect(incremental, reg);
					captureHelper.finishSample();

					// A successful capture ends the blanked state and reverses the pause and input
					// changes.
					if(unavailable) {
						log.info("ScreenCapture is available again");
						unavailable = false;
						owner.setPaused(false);
						owner.setInputEnabled(false);
					}

					int width = reg.width();
					int height = reg.height();

					// A size change or a dirty host invalidates the host and forces a status
					// refresh.
					if(owner.getHost().isDirty() || lastWidth != width
							|| lastHeight != height) {
						lastWidth = width;
						lastHeight = height;
						forceUpdate = true;
						owner.getHost().invalidate();
					}

					synchronized(owner.getLock()) {
						owner.notifyIdle();

						try {
							captureHelper.onBegin();
							owner.getHost().update(reg);
							captureHelper.onEnd();

							// The status is fetched only on forced updates, and smoothing is reset
							// because the frame geometry may have changed.
							if(forceUpdate && rcs != null) {
								forceUpdate = false;
								owner.getHost().setStatus(rcs.getStatus());
								captureHelper.resetSmoothing();
							}

							captureHelper.onIdle();
							owner.setRegion(reg);
							captureHelper.onBusy();
						} finally {
							owner.notifyReady();
						}

						// After a successful frame, incremental capture is used unless it has
						// failed before.
						incremental = incEnable;
					}
				} catch(BusyException e) {
					log.info("Incremental updates not available; falling back on polling");
					// Once incremental capture fails, polling is used for the rest of the thread's
					// life.
					incremental = false;
					incEnable = false;
				} catch(UnavailableException e) {
					// Pause and input are switched only on entering the unavailable state, not on
					// every failed retry.
					if(!unavailable) {
						log.info("ScreenCapture is temporarily unavailable, blanking screen");
						unavailable = true;
						owner.setPaused(true);
						owner.setInputEnabled(true);
					}
				}
			}
		} catch (DefaultSession e) {
			// A disconnect ends the thread quietly, while an exit or a permission failure raises
			// codes 102 and 3.
			log.info("The RemoteControlService has disconnected");
		} catch (RemoteControlException e) {
			log.severe("The RemoteControlService has exited unexpectedly");
			throw new ProtocolException2(102);
		} catch (IllegalStateException e) {
			log.severe("The Application doesn't have permissions to use the RemoteControlService");
			throw new ProtocolException2(3);
		} catch(Throwable t) {
			log.log(Level.SEVERE, "FBThread caught unexpected exception", t);
		} finally {
			log.severe("FBthread terminated");
		}
	}

	/** The width of the last captured frame */
	private int lastWidth;
	/** The height of the last captured frame */
	private int lastHeight;

	/**
	 * Tracks the timing of the capture steps
	 */
	LatencyTracker captureHelper;
	/**
	 * Logger of this thread
	 */
	private static final Logger log = Logger.getLogger("com.lantarex.serversdk");
}
