/*
 * Receives UPnP-side server events and turns them into actions on the service. Light events are
 * forwarded at once, such as network updates, cleanup, status messages and server URL
 * registration. Application launch and terminate requests each start a new LaunchAppThread or
 * TerminateAppThread and return immediately. It also answers signature and attestation requests,
 * stores client profiles and applies each application's allowed state to them, maps plugin
 * severities to log levels and compares keys.
 */
package unnamed;

import android.content.Intent;
import android.util.SparseArray;

import com.velnenor.drabefen.service.DrabeFenServerDebug;
import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TmServerListener implements ServerListener2 {

    /**
     * Shared with LaunchAppThread and TerminateAppThread, which log through it.
     */
    static final Logger log = Logger.getLogger( "com.lantarex.sample.tmserverdevice" );
    /**
     * Package-private so the worker threads can reach the service through their owner.
     */
    final TmServerDeviceService service;

    public TmServerListener( TmServerDeviceService service ) {
        this.service = service;
    }

    @Override
    public void onStart() {
        service.postNetworkUpdate();
    }

    @Override
    public void onError( int clientApplicationId ) {
        service.postCleanup();        
    }

    @Override
    public void onData( int clientApplicationId, int action, byte[] data ) {
        // Only action 0 produces a signature; any other action is answered with null bytes, so the
        // client still gets a reply.
        switch ( action ) {
            case 0 : {
                try {
                    service.getUpnpDevice().sendBytes( clientApplicationId, service.signData( data ) );
                } catch ( ProtocolException exception ) {
                    if ( DrabeFenServerDebug.DBG ) {
                        log.severe( "Failed to call signatureGenerated" );
                    }
                }
                break;
            }
            default : {
                try {
                    if ( DrabeFenServerDebug.DBG ) {
                        log.severe("Method "+action+" not supported for signature generation");
                    }
                    service.getUpnpDevice().sendBytes( clientApplicationId, null );
                } catch ( ProtocolException exception ) {
                    if ( DrabeFenServerDebug.DBG ) {
                        log.severe( "Failed to call signatureGenerated" );
                    }
                }
            }
        }
    }

    @Override
    public void onSession( int clientApplicationId, RemoteSession callback ) {
        // The client application ID is passed as the thread's profile ID, so only ID 0 gets past
        // the check in TerminateAppThread.
        new TerminateAppThread( this, "TmServerDeviceListener.terminateApplication",
                                callback, clientApplicationId ).start();
    }

    @Override
    public void onClientConnected( int clientApplicationId, ConnectionState connectionState ) {
        ServerConnection server;

        ClientListener2 callbacks = service.getCallbacks();
        if ( connectionState != null && callbacks != null ) {
            int width;
            int height;

            // -1 means the value was not supplied
            width = connectionState.getScreenWidth();
            // For example, a state reporting -1 by -1 yields a ClientInfo of width 1 and height 0;
            // other values, 0 included, pass through unchanged.
            if ( width == -1 ) {
                width = 1;
            }
            height = connectionState.getScreenHeight();
            if ( height == -1 ) {
                height = 0;
            }

            // Client info is sent only when both a connection state and a listener exist; the
            // session is stored below either way.
            callbacks.onMessage(
                new ClientInfo( width, height,
                        connectionState.getHost(),
                        connectionState.getModel(),
                        connectionState.getManufacturer(),
                        connectionState.getSerial(),
                        connectionState.getFirmware() ) );
        }

        server = service.getUpnpDevice();
        try {
            server.setSession( clientApplicationId, connectionState );
            // The service is told about the profile as read back from the server, not the
            // connectionState passed in.
            service.onClientProfileChanged( clientApplicationId, server.getSession( clientApplicationId ) );

            SparseArray<AppInfo2> applications = service.getAppList().getApplications();
            for ( int i = 0; i < applications.size(); i++ ) {
                AppInfo2 applicationInfo = applications.valueAt( i );
                // Each application's session gets setTimeout for this client when the service
                // allows the application, and setLimit otherwise.
                if ( service.isAppAllowed(applicationInfo ) ) {
                    applicationInfo.getSession().setTimeout( clientApplicationId );
                } else {
                    applicationInfo.getSession().setLimit( clientApplicationId );
                }
            }
        } catch ( ProtocolException exception ) {
            // Any failure, protocol or otherwise, ends with setSessionMode mode 0 for the same
            // client; a failure there is only logged.
            if ( DrabeFenServerDebug.DBG ) {
                log.severe( "clientProfileSet encountered exception: " + exception.getMessage() );
            }
            try {
                server.setSessionMode( clientApplicationId, connectionState, 0 );
            } catch ( ProtocolException e ) {
                if ( DrabeFenServerDebug.DBG ) {
                    log.severe( "rejectClientProfile encountered exception: " + e.getMessage() );
                }
            }
        } catch ( Exception exception ) {
            if ( DrabeFenServerDebug.DBG ) {
                log.log( Level.SEVERE, "clientProfileSet encountered unexpected exception: ", exception );
            }

            try {
                server.setSessionMode( clientApplicationId, connectionState, 0 );
            } catch ( ProtocolException e ) {
                if ( DrabeFenServerDebug.DBG ) {
                    log.severe( "rejectClientProfile encountered exception: " + e.getMessage() );
                }
            }
        }
    }

    @Override
    public void onAuth( int clientApplicationId, String serviceId, String nonceIn ) {
        // The attestation bytes are returned together with the service ID and the nonce exactly as
        // received.
        byte[] nonce = service.getAttestationData( serviceId, nonceIn );
        try {
            service.getUpnpDevice().sendData( clientApplicationId, serviceId, nonceIn, nonce );
        } catch ( ProtocolException exception ) {
            if ( DrabeFenServerDebug.DBG ) {
                log.severe( "Failed to call randomNonceRetrieved: " + exception.getMessage() );
            }
        }
    }

    @Override
    public void onFile( int clientApplicationId, String serviceName, String filename ) {
    }

    @Override
    public void onRelease( int clientApplicationId ) {
    }

    @Override
    public void onMessage( String message ) {
        service.postGeneralStatusMessage( message );
    }

    @Override
    public void onEvent( String interfaceName, int portnumber ) {
        service.registerUpnpServerUrl( interfaceName, portnumber );
    }

    @Override
    public void onRequest( String applicationId, int clientApplicationId, RemoteSession context ) {
        // As in onSession, the client application ID becomes the launch thread's profile ID.
        new LaunchAppThread( this, "TmServerDeviceListener.launchApplication",
                             context, clientApplicationId, applicationId ).start();
    }

    @Override
    public void onNotify( String pluginName, int severity, String message ) {
        if ( DrabeFenServerDebug.DBG ) {
            // Severity below 10 logs as severe, 10 to 29 as warning, and 30 or more as info; for
            // example, severity 15 gives a warning. Nothing is logged unless DBG is set.
            if ( severity < 10 ) {
                log.severe( pluginName + ":" + message );
            } else if ( severity < 30 ) {
                log.warning( pluginName + ":" + message );
            } else if ( severity < 100 ) {
                log.info( pluginName + ":" + message );
            } else {
                log.info( pluginName + ":" + message );
            }
        }
    }

    @Override
    public void onPair( String name, String key ) {
        service.onUpnpConnectionEstablished();
    }

    @Override
    public boolean isAllowed( String expectedKey, String actualKey, boolean isSecret ) {
        // Secret keys must match exactly, while other keys match ignoring case: "AbC" against
        // "abc" is false when secret and true otherwise. expectedKey must not be null.
        if ( isSecret ) {
            return expectedKey.equals( actualKey );
        } else {
            return expectedKey.equalsIgnoreCase( actualKey );
        }
    }

    @Override
    public void onResize( int newStatus ) {
        if ( DrabeFenServerDebug.DBG ) {
            log.info( "sessionEstablished: " + newStatus );
        }
        ClientListener2 callbacks = service.getCallbacks();
        if ( callbacks != null ) {
            callbacks.onStatusChanged( newStatus );
        }
        // After the listener is told, a session-established broadcast goes to one fixed package;
        // onClose sends no broadcast.
        service.sendBroadcast(
            new Intent( "com.velnenor.drabefen.intent.action.ACTION_DRABEFEN_SESSION_ESTABLISHED" ).setPackage( "com.velnenor.drabefen.system" ) );
    }

    @Override
    public void onClose( int newMode ) {
        if ( DrabeFenServerDebug.DBG ) {
            log.info( "sessionDestroyed: " + newMode );
        }
        ClientListener2 callbacks = service.getCallbacks();
        if ( callbacks != null ) {
            callbacks.onModeChanged( newMode );
        }
    }
}
