/*
 * Listens for album playback-state broadcasts. When the extra says a DRM photo is on screen, it
 * resets the VNC server if one exists and has no connected client.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.drabefen.service.DrabeFenServerDebug;
import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

public class DrmPhotoReceiver extends BroadcastReceiver {

	final TmServerDeviceService service;

	public DrmPhotoReceiver( TmServerDeviceService service ) {
		this.service = service;
	}

	@Override
	public void onReceive( Context context, Intent intent ) {
		// A null context or intent, or any other action, is ignored.
		if ( context != null && intent != null && "com.velnenor.album.action.ALBUM_PLAYBACK_STATE_UPDATED".equals( intent.getAction() ) ) {
			// A missing extra reads as false, which skips the reset.
			boolean isDrmPhotoShown = intent.getBooleanExtra( "com.velnenor.album.extra.DRM_PHOTO_SHOWN", false );
			if ( DrabeFenServerDebug.DBG ) {
				TmServerDeviceService.getLogger().info( "DRM Photo is shown [" + isDrmPhotoShown + "]" );
			}

			try {
				if ( TmServerDeviceService.getVncServer( service ) != null && isDrmPhotoShown ) {
					if ( !TmServerDeviceService.getVncServer( service ).isConnected() ) {
						TmServerDeviceService.getVncServer( service ).reset();
					}
				}
			} catch ( Exception e ) {
				// With DBG_INSECURE the full exception text is logged; with only DBG, just the
				// exception class name is logged.
				if ( DrabeFenServerDebug.DBG_INSECURE ) {
					TmServerDeviceService.getLogger().severe( "MirroringHandlerCallback: Exception[" + e.toString() + "]" );
				} else if ( DrabeFenServerDebug.DBG ) {
					TmServerDeviceService.getLogger().severe( "MirroringHandlerCallback: Exception[" + e.getClass().getSimpleName() + "]" );
				}
			}
		}
	}
}
