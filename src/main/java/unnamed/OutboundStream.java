/*
 * Runs a send-side RTP stream as a small state machine. buildLaunchUri negotiates a payload type,
 * takes audio focus, clears old streams and binds a hello socket on port 4000, setting LISTENING.
 * HelloThread then calls startTransmitting with the first datagram's sender, setting RUNNING.
 * Broadcasts switch between RUNNING and BLOCKED through blockAudio and unblockAudio, and stop
 * returns the stream to STOPPED. The socket, the transmitter and the state are guarded by the
 * instance monitor. appCategories has its own lock, and copies of it go to the router.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OutboundStream extends AbstractStream implements ItemObserver {

	static final Logger logger = Logger.getLogger("com.lantarex.drabefen.rtpserver");
	private static final int RTP_PORT = 4000;
	private RtpTransmitter transmitter;
	private Thread helloThread;
	DatagramSocket helloSocket;
	private InetAddress remoteAddress;
	private String touk;
	/**
	 * The current transmitter's destination port, which startTransmitting compares against to
	 * decide whether to rebuild; it is 0 until the first transmitter exists.
	 */
	private int remotePort = 0;
	/**
	 * Defaults used until buildLaunchUri copies these values from the service info; both are
	 * passed to each new RtpTransmitter.
	 */
	private int sampleRate = 4800;
	private int frameLength = 340;

	private Context context;
	private volatile int focusState = AudioManager.AUDIOFOCUS_NONE;
	/**
	 * -1 means full focus is not held; otherwise this is the value last granted or reported by the
	 * focus listener.
	 */
	volatile int audioFocus = -1;
	/**
	 * Holds the AudioCategory entries for every app and is guarded by synchronizing on the list
	 * itself.
	 */
	private final List appCategories = new ArrayList();
	private AudioControlReceiver receiver;
	StreamState state = StreamState.STOPPED;
	int payloadType = 99;
	private final AudioFocusListener focusListener = new AudioFocusListener(this);
	private final ServerControl router;

	public OutboundStream(String name, Context con, ServerControl route, AppHost host) {
		super(name, host);
		this.context = con;
		this.receiver = new AudioControlReceiver(this);
		IntentFilter filter = new IntentFilter("com.velnenor.drabefen.vncserver.BLOCK_AUDIO");
		filter.addAction("com.velnenor.drabefen.vncserver.UNBLOCK_AUDIO");
		filter.addAction("com.velnenor.drabefen.vncserver.RESET_AUDIO");
		context.registerReceiver(receiver, filter);
		router = route;
	}

	private void abandonFocus() {

		// Called by stop and release; resetting audioFocus to -1 lets a later blockAudio request
		// focus again.
		AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(focusListener);

		focusState = AudioManager.AUDIOFOCUS_NONE;
		audioFocus = -1;

		ClientListener2 callbacks = getHost().getCallbacks();
		if (callbacks != null) {
			callbacks.onSizeChanged(0x10, 2);
		}
	}

	private void notifyState() {
		int status;
		synchronized (OutboundStream.this) {
			// The state is read under the lock, but setStatus is called outside it; STOPPED maps
			// to status 3 and every other state to 1.
			status = this.state == StreamState.STOPPED ? 3 : 1;

		}
		this.setStatus(status);
	}

	private synchronized void startListening() {
		// Refuses to start while a hello socket or a transmitter exists, which is why
		// buildLaunchUri calls closeStreams first.
		if (helloSocket == null && transmitter == null) {
			if (DrabeFenServerDebug.DBG) {
				logger.info("Streaming starting.");
			}
			try {
				// Binds port 4000 on the address stored by buildLaunchUri; on failure the state is
				// left as it was and only a log is written.
				helloSocket = new DatagramSocket(RTP_PORT, Inet4Address.getByName(touk));
				helloThread = new HelloThread(this);
				helloThread.start();
				state = StreamState.LISTENING;
				notifyState();

			} catch (Exception e) {
				if (DrabeFenServerDebug.DBG_INSECURE) {
					logger.log(Level.SEVERE, "Failed to start streaming", e);
				} else if (DrabeFenServerDebug.DBG) {
					logger.log(Level.SEVERE, "Failed to start streaming: " + e);
				}
			}
		} else {
			if (DrabeFenServerDebug.DBG) {
				logger.info("ListeningThread or RTPTransmitter already exists.");
			}
		}
	}

	final synchronized void onHelloFinished() {
		// If this is the hello thread finishing prematurely,
		// the socket shouldn't be closed.
		// Just forget about it.

		helloSocket = null;
		helloThread = null;
	}

	/**
	 * Does not change the state; callers set it. Closing the socket is what makes a waiting
	 * HelloThread return.
	 */
	private synchronized void closeStreams() {
		if (helloSocket != null) {
			if (DrabeFenServerDebug.DBG) {
				logger.info("Closing Hello Socket");
			}
			helloSocket.close();
			helloSocket = null;
		}
		helloThread = null;
		if (transmitter != null) {
			if (DrabeFenServerDebug.DBG) {
				logger.info("RTPTransmitter stopping");
			}
			transmitter.close();
			transmitter = null;
		}
		if (DrabeFenServerDebug.DBG) {
			logger.info("Streaming ended.");
		}
	}

	/**
	 * Scans the second array in order and returns the first entry that also appears in the first
	 * array, so the second array's order decides; for example, (98,99) and (99,0) give 99. A
	 * non-numeric match throws NumberFormatException, a subclass of IllegalArgumentException, and
	 * so does finding no match.
	 */
	public static int findCommonPayload(String[] targetTypes, String[] myTypes) {
		for (String target : myTypes) {
			for (String mine : targetTypes) {
				if (target.equals(mine)) {
					return Integer.parseInt(target);
				}
			}
		}
		throw new IllegalArgumentException();
	}

	final synchronized void blockAudio(int appId, int reason, boolean delegate) {
		if (appId != 0) {
			router.setMode(appId);
		}
		// Focus is requested again only when the block is not delegated, full focus is not already
		// held, and the stream is running, blocked or paused.
		if (!delegate && audioFocus != AudioManager.AUDIOFOCUS_GAIN) {
			if (state == StreamState.RUNNING || state == StreamState.BLOCKED || state == StreamState.PAUSED) {
				requestFocus();
			}
		}
		// The router is enabled unless the block is delegated for a specific app without reason
		// bit 0x08; for example, delegate true with app 5 and reason 0x01 leaves it unchanged,
		// while reason 0x09 enables it.
		if (!delegate || appId == 0 || (reason & 0x08) != 0) {
			router.setEnabled(true);
		}
		// Only RUNNING moves to BLOCKED; LISTENING and STOPPED are left alone.
		if (state == StreamState.RUNNING) {
			state = StreamState.BLOCKED;
		}
	}

	synchronized void startTransmitting(InetAddress remoteAddress, int port) {
		// An existing transmitter is rebuilt only when the port changes; a new hello from the same
		// port but a different address reuses it.
		if (transmitter != null && port != this.remotePort) {
			if (DrabeFenServerDebug.DBG) {
				logger.info("RTPTransmitter stopped before restart");
			}
			transmitter.close();
			if (DrabeFenServerDebug.DBG) {
				logger.info("RTPTransmitter stopped");
			}
			transmitter = null;
		}

		if (transmitter == null) {
			try {
				if (DrabeFenServerDebug.DBG) {
					logger.info("RTPTransmitter starting");
				}
				transmitter = new RtpTransmitter(
						"rtp://" + remoteAddress.getHostAddress() + ":" + Integer.toString(port), router, payloadType,
						sampleRate, frameLength);
				// setPort gets the same 4000 used for the hello socket; HelloThread has closed
				// that socket before calling here.
				transmitter.setPort(RTP_PORT);
				this.remotePort = port;
				this.remoteAddress = remoteAddress;
				state = StreamState.RUNNING;
				notifyState();

			} catch (RtpException e) {
				if (DrabeFenServerDebug.DBG_INSECURE) {
					logger.log(Level.WARNING, "Failed to start RTP transmitter", e);
				} else if (DrabeFenServerDebug.DBG) {
					logger.log(Level.WARNING, "Failed to start RTP transmitter: " + e);
				}
			}
		}
	}

	final synchronized void unblockAudio(int appId) {
		if (appId != 0) {
			router.setPriority(appId);
		}
		// The router is always disabled here, even when the stream is not blocked.
		router.setEnabled(false);
		if (state == StreamState.BLOCKED) {
			ArrayList t = null;
			// The lock order is this monitor, then appCategories; setAppAudioContext takes only
			// the list lock, so the two cannot deadlock.
			synchronized (appCategories) {
				t = new ArrayList(appCategories);
			}
			router.setItems(t);
			state = StreamState.RUNNING;
		}
	}

	private void requestFocus() {
		AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

		focusState = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		// audioFocus becomes GAIN only when the request returns that value; anything else leaves
		// it at -1, so a later block tries again.
		if (focusState != AudioManager.AUDIOFOCUS_GAIN) {
			if (DrabeFenServerDebug.DBG) {
				logger.info("Audio Blocking failed to grab full AudioFocus");
			}
			this.audioFocus = -1;
		} else {
			this.audioFocus = AudioManager.AUDIOFOCUS_GAIN;
		}
	}

	/**
	 * @see AppInfo2#getLabel
	 */
	@Override
	public String getLabel() {
		return TransportNames.rtpTransport;
	}

	@Override
	public String buildLaunchUri(int connectionFlags, ConnectionState appState, String appId, String uri) {
		String uri2 = "";
		// touk is stored even without a service info, and it later becomes the bind address of the
		// hello socket.
		touk = uri;
		if (appState != null && appState.getServiceInfo() != null) {
			uri2 = "RTP://" + touk + ":" + RTP_PORT;
			if (DrabeFenServerDebug.DBG) {
				logger.info(new StringBuilder().append("launch using URL ").append(uri2).toString());
				logger.info(new StringBuilder().append("ClientProfile requested payload type ")
						.append(appState.getServiceInfo().host).toString());
			}
			String[] payloadParts = appState.getServiceInfo().host.split(",");
			String[] remoteParts = router.getName().split(",");
			try {
				// The router's list is passed second, so its order picks the type; any failure,
				// including a non-numeric entry, falls back to 99.
				payloadType = findCommonPayload(payloadParts, remoteParts);
			} catch (IllegalArgumentException e) {
				logger.warning(e.toString());
				payloadType = 99;
			}

			if (DrabeFenServerDebug.DBG) {
				logger.info(new StringBuilder().append("mRequestedPayload : ").append(payloadType).toString());
			}
			requestFocus();

			closeStreams();
			// The service info's port and maxRetries fields become the sample rate and frame
			// length for the next startTransmitting.
			sampleRate = appState.getServiceInfo().port;
			frameLength = appState.getServiceInfo().maxRetries;

			startListening();
			// Reports the status again; if startListening failed, this still reflects the previous
			// state.
			notifyState();
		}
		return uri2;
	}

	public void setAppAudioContext(int appId, int[] categories) {
		if (DrabeFenServerDebug.DBG) {
			logger.info(new StringBuilder().append("setAppAudioContext 0x").append(Integer.toHexString(appId))
					.append(":").append(Integer.toString(categories == null ? 0 : categories.length))
					.append(" categories").toString());
		}

		ArrayList cats = null;
		synchronized (appCategories) {
			// Walking backwards lets entries be removed without skipping the one that shifts into
			// the freed index.
			for (int i = appCategories.size() - 1; i >= 0; i--) {
				if (((AudioCategory) appCategories.get(i)).getAppId() == appId) {
					appCategories.remove(i);
				}
			}

			// Replaces every entry for appId, and a null or empty array only removes them; for
			// example, (1,a),(2,b) with app 1 and [c,d] becomes (2,b),(1,c),(1,d).
			if (categories != null && categories.length >= 0) {
				for (int j = 0; j < categories.length; j++) {
					AudioCategory category = new AudioCategory(appId, categories[j]);
					appCategories.add(category);
				}
			}
			cats = new ArrayList(appCategories);
		}
		// The router receives a copy made under the lock, so later edits to the list do not reach
		// it.
		router.setItems(cats);
	}

	@Override
	public void onItemAdded(RtpTransmitter item, int index) {
		router.onItemAdded(item, index);
	}

	@Override
	public boolean checkAccess(int connectionFlags, ConnectionState appState) {

		if (DrabeFenServerDebug.DBG) {
			logger.info("Terminated");
		}
		stop();
		return true;
	}

	@Override
	public String getCategory() {
		return "out";
	}

	@Override
	public void onItemRemoved(RtpTransmitter item, int index) {
		router.onItemRemoved(item, index);
	}

	@Override
	public String getDescription() {
		return router.isActive() ? "free" : "busy";
	}

	@Override
	public String getSubtype() {
		return "application";
	}

	@Override
	public int getMode() {
		return 2;
	}

	public void release() {
		// Unlike stop, release leaves the state and status as they are; afterwards no receiver is
		// registered, so broadcasts no longer reach this stream.
		abandonFocus();
		closeStreams();
		context.unregisterReceiver(receiver);
		receiver = null;
	}

	@Override
	public AppConfig getMetadata() {
		AppConfig app = super.getMetadata();
		app.payloadTypes = router.getName();
		return app;
	}

	public void stop() {
		// Focus is dropped before the lock is taken here; a reset broadcast already holds the
		// monitor when it calls stop.
		abandonFocus();
		synchronized (this) {
			closeStreams();
			state = StreamState.STOPPED;
		}
		notifyState();
	}
}
