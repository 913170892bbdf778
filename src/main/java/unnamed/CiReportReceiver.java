package unnamed;

import android.content.ComponentName;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Handles context information reporting by the RemoteControlService.
 * Processes CI bundles and dispatches them through the reporter service
 *
 */
class CiReportReceiver implements BundleListener {
	final ContextInformationReporter service;

	CiReportReceiver(ContextInformationReporter svc) {
		service = svc;
		enabled = false;	
	}

	
	/**
	 * Whether the RCS has enabled context information reporting
	 */
	private boolean enabled;
	/**
	 * Asks the RCS to enable or disable context information reporting
	 * @param enable whether reporting should be enabled
	 * @return the bundle returned by the RCS, or null on failure
	 */
	private Bundle requestCi(boolean enable) {
		Bundle returnBunch=null;
		RemoteControlClient remote = service.remoteService;
		// Without a remote client both enable and disable fail quietly, and enable returns false.
		if(remote == null) {
			ContextInformationReporter.log.severe("Ignoring CI request for RCS due to null pointer");
			// Don't enable
			return null;
		}

		// Formulate the query
		Bundle ciQuery = new Bundle();
		// Protocol version 1 of the query, sent along with the requested state.
		ciQuery.putInt("v", 1);
		ciQuery.putBoolean("enable", enable);

		// Send query and catch remote exceptions
		try {
			returnBunch = remote.callService("com.lantarex.ciReporting", ciQuery);
		} catch(RemoteControlException e) {
			ContextInformationReporter.log.info("RCS appears to have exited");
			return null;
		} catch(Throwable t) {
			ContextInformationReporter.log.log(Level.SEVERE,
					"Unexpected exception from RCS", t);
			return null;
		}

		return returnBunch;
	}

	/**
	 * Converts a context information bundle from the RCS into
	 * window snapshots and dispatches them, if reporting was enabled
	 */
	@Override
	public void onBundle(String key, Bundle data) {
		// Bundles for other keys belong to other listeners and are ignored.
		if(!key.equals("com.lantarex.ciReporting"))
			return;

		// Reports are dropped unless enable succeeded first.
		if(!enabled) {
			ContextInformationReporter.log.fine("RCS sent ci without being asked, ignoring");
			return;
		}
		
		List<WindowSnapshot> snapshots = new ArrayList<WindowSnapshot>();

		List<Parcelable> windows = data.getParcelableArrayList("items");
		// Each item is expected to be a Bundle; another Parcelable type throws ClassCastException
		// here.
		for(Parcelable parcel : windows) {
			Bundle window = (Bundle)parcel;
			Rect tempRect = (Rect)window.getParcelable("area");
			ComponentName comp = new ComponentName(window.getString("package"),
					window.getString("class"));
			// Flag 1 marks a system window, matching the keyguard flag of the other reporters.
			int flags = window.getBoolean("system") ? 1 : 0;
			snapshots.add(new WindowSnapshot(comp, tempRect, flags));
		}

		// The flags combine as bits; for example, polled and estimated give 1 | 4 = 5.
		int flags = data.getBoolean("polled") ? 1 : 0;
		flags |= data.getBoolean("synchronous") ? 2 : 0;
		flags |= data.getBoolean("estimated") ? 4 : 0;

		service.dispatchContext(snapshots, flags);
	}

	/**
	 * Asks the RCS to enable reporting and sets the enabled flag on success
	 * @return success if enable is successful
	 */
	public boolean enable() {
		Bundle result = requestCi(true);
		// A missing result or a nonzero "err" both count as failure, and enabled stays false.
		if(result == null || result.getInt("err") != 0) {
			ContextInformationReporter.log.info("RCS failed to enable context information reporting");
			return false;
		}
		enabled = true;
		return true;

	}

	/**
	 * Asks the RCS to disable reporting if it was enabled
	 */
	public void disable() {
		if(!enabled)
			return;
		// enabled is not cleared here, so bundles arriving after disable are still dispatched.
		requestCi(false);
	}
}
