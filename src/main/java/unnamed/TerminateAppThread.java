/*
 * Handles one application termination request on its own thread and answers the RemoteSession
 * through setOption. The answer is true only when the application was found and checkAccess
 * allowed it for profile 0. Custom-UI applications are first waited into the background and marked
 * with state 2. Failures caught along the way fall through to setOption with false.
 */
package unnamed;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.util.logging.Level;

class TerminateAppThread extends Thread {
    final TmServerListener owner;
    final RemoteSession listener;
    final int profileId;
    
    TerminateAppThread( TmServerListener owner, String name,
                        RemoteSession listener, int profileId ) {
        super( name );
        this.owner = owner;
        this.listener = listener;
        this.profileId = profileId;
    }

    @Override
    public void run() {
        boolean allowed = false;
        AppInfo2 application = null;

        if ( DrabeFenServerDebug.DBG ) {
            TmServerListener.log.info( "terminateApplication" +
                        ApplicationManager.formatHex( listener.getId() ) );
        }
        
        // only profile ID 0 is accepted
        if ( profileId != 0 ) {
            if ( DrabeFenServerDebug.DBG ) {
                TmServerListener.log.severe( "Invalid profile ID" );
            }
        } else {
            try {
                application = owner.service.getAppList().getApplicationById( listener.getId() );
                // Any exception from the lookup or the access check leaves allowed false.
                allowed = application.checkAccess( profileId,
                    owner.service.getUpnpDevice().getSession( profileId ));
            } catch ( Exception exception ) {
                if ( DrabeFenServerDebug.DBG ) {
                    TmServerListener.log.log( Level.SEVERE, "terminateApplication encountered unexpected exception: ", exception );
                }
            }
            
	        if ( allowed ) {
	            try {
                    if ( application.isCustomUi() ) {
                        owner.service.getAppList().waitForBackground( application.getPackageName(), listener );
                        // A failed state update is only logged, so the true result is still sent.
                        try {
                            listener.setState( 2 );
                        } catch ( ProtocolException exception ) {
                            if ( DrabeFenServerDebug.DBG ) {
                                TmServerListener.log.warning( "Failed to update application status to BACKGROUND" );
                            }
                        }
                    }
                    listener.setOption( profileId, true );
	                return;
	            } catch ( Exception exception ) {
	                // If sending true fails, the code falls through and also sends false.
	                if ( DrabeFenServerDebug.DBG ) {
	                    TmServerListener.log.severe( "Failed to call terminateResult with result: true" );
	                }
	            }
	        }
        }

        // Reached for a bad profile ID, a denied or failed access check, or a failed true reply.
        try {
            listener.setOption( profileId, false );
        } catch ( Exception exception ) {
            if ( DrabeFenServerDebug.DBG ) {
                TmServerListener.log.severe( "Failed to call terminateResult with result: false" );
            }
        }
    }
}
