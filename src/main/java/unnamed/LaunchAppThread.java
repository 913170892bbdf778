/*
 * Runs one application launch request on its own thread and reports the outcome to the
 * RemoteSession through connectTo. It looks up the application by the session's ID and, for the
 * VNC transport, starts the VNC server listening when it is idle. It then builds a launch URI and
 * passes it on. Custom-UI applications are waited into the foreground first and marked with state
 * 1 afterwards. Failures caught along the way fall through to a final connectTo with a null URI.
 */
package unnamed;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.util.logging.Level;

class LaunchAppThread extends Thread {
    final TmServerListener owner;
    final RemoteSession listener;
    final int profileId;
    final String appId;
    
    LaunchAppThread( TmServerListener owner, String name,
                     RemoteSession listener, int profileId,
                     String appId ) {
        super( name );
        this.owner = owner;
        this.listener = listener;
        this.profileId = profileId;
        this.appId = appId;
    }

    @Override
    public void run() {
        AppInfo2 application = null;
        String uri = null;

        if ( DrabeFenServerDebug.DBG ) {
            TmServerListener.log.info( "launchApplication " +
                        ApplicationManager.formatHex( listener.getId() ) );
        }

        // only profile ID 0 is accepted
        if ( profileId != 0 ) {
            // For example, profileId 1 only logs here, leaves uri null and reaches the null-URI
            // reply at the end.
            if ( DrabeFenServerDebug.DBG ) {
                TmServerListener.log.severe( "Invalid profile ID" );
            }
        } else {
            try {
                // Any exception from the lookup, the address query or URI building is caught below
                // and leaves uri null. An application that is not found ends the same way.
                application = owner.service.getAppList().getApplicationById( listener.getId() );

                String remoteHost = owner.service.getInterfaceIp( appId );

                if ( application.getLabel().equals( TransportNames.vncTransport ) ) {
                    try {
                        ServerStatus status = owner.service.getVncMainState();
                        // Listening on port 5959 starts only when the VNC server is neither
                        // RUNNING nor LISTENING, and only under the application list's lock. A
                        // listening address that differs from the interface IP is only logged, and
                        // the launch continues.
                        if ( status != ServerStatus.RUNNING && status != ServerStatus.LISTENING ) {
                            synchronized ( owner.service.getAppList() ) {
                                String address = owner.service.startListening( 5959 );
                                    if ( address == null || !address.equals( remoteHost ) ) {
                                    if ( DrabeFenServerDebug.DBG ) {
                                        TmServerListener.log.severe( "The VNCServer didn't start listening on the same Interface as the UPnP server" );
                                    }
                                }
                            }
                        }
                    } catch ( Exception exception ) {
                        // Errors while starting the VNC server are logged but do not stop URI
                        // building.
                        if ( DrabeFenServerDebug.DBG ) {
                            TmServerListener.log.log( Level.WARNING, "launchApplication encountered exception: ", exception );
                        }
                    }
                }

                uri = application.buildLaunchUri( profileId,
                    owner.service.getUpnpDevice().getSession( profileId ),
                    appId, remoteHost );
            } catch ( Exception exception ) {
                if ( DrabeFenServerDebug.DBG ) {
                    TmServerListener.log.log( Level.SEVERE, "launchApplication encountered unexpected exception: ", exception );
                }
            }

            if ( uri != null ) {
                // For custom-UI applications the thread blocks until the package is in the
                // foreground before replying.
                boolean requiresPlatformResponse = application.isCustomUi();
                if ( requiresPlatformResponse ) {
                    owner.service.getAppList().waitForForeground( application.getPackageName(), listener );
                }

                try {
                    listener.connectTo( appId, profileId, uri );
                    // The finally block still runs after this return, so state 1 is set on success
                    // as well as on failure.
                    return;
                } catch ( Exception e ) {
                    // If connectTo with the URI fails, execution continues to the null-URI reply
                    // below, so the session can receive two connectTo calls.
                    if ( DrabeFenServerDebug.DBG ) {
                        TmServerListener.log.severe( "Failed to call launchResult with URI: " + uri );
                    }
                } finally {
                    if( requiresPlatformResponse ) {
                        try {
                            listener.setState( 1 );
                        } catch ( ProtocolException exception ) {
                            if ( DrabeFenServerDebug.DBG ) {
                                TmServerListener.log.warning( "Failed to update application status to FOREGROUND" );
                            }
                        }
                    }
                }
            }
        }

        // Reached on every path that did not return: a bad profile, a lookup failure, a null URI
        // or a failed URI reply.
        try {
            listener.connectTo( appId, profileId, null );
        } catch ( Exception e ) {
            if ( DrabeFenServerDebug.DBG ) {
                TmServerListener.log.severe( "Failed to call launchResult with null URI" );
            }
        }
    }
}
