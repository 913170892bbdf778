/*
 * Receives VNC server lifecycle and event callbacks and forwards them into the service. Connection
 * callbacks track the client address so the client listener gets one removal per connection. They
 * also update the service's connected flag and DRM playback, and wake threads waiting on the
 * service monitor. Listening and error callbacks store their value under that monitor before
 * calling notifyAll. Display, pixel-format, event-mapping and blocking callbacks go to the client
 * device when one exists. Unhandled framebuffer blocking falls back to the VNC server mode, and
 * audio blocking ends in an app-local broadcast.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Rect;

import com.velnenor.drabefen.service.DrabeFenServerDebug;
import com.velnenor.drabefen.service.DrabeFenUtil;
import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

import java.util.Map;

public class TmServerCallback implements VncServerListener {

    /**
     * Set by connectedCb and cleared once the removal is reported, so a second disconnect or error
     * for the same connection reports nothing.
     */
    String clientAddress;
    final TmServerDeviceService service;

    TmServerCallback( TmServerDeviceService service ) {
        this.service = service;
    }

    @Override
    public void connectingCb() {
        // Do nothing
    }

    @Override
    public void connectedCb( String address ) {
        // The address is kept even when no listener is registered, so a later disconnect can still
        // report it.
        clientAddress = address;

        ClientListener2 callbacks = service.getCallbacks();
        if ( callbacks != null ) {
            callbacks.onPackageAdded( address );
        }
    }

    @Override
    public void disconnectedCb() {
        ClientListener2 callbacks = service.getCallbacks();
        if ( callbacks != null && clientAddress != null ) {
            callbacks.onPackageRemoved( clientAddress );
            this.clientAddress = null;
        }

        // notifyAll needs the service's monitor; threads waiting on the service wake here after a
        // disconnect.
        synchronized ( service ) {
            service.notifyAll();
        }

        // The connected flag is cleared before DRM playback is refreshed, the same order runningCb
        // uses when it sets the flag.
        TmServerDeviceService.setConnected( service, false );
        TmServerDeviceService.refreshDrmPlayback( service );
    }

    @Override
    public void runningCb() {
        TmServerDeviceService.setConnected( service, true );
        TmServerDeviceService.refreshDrmPlayback( service );
    }

    @Override
    public void errorCb( int errno ) {
        ClientListener2 callbacks = service.getCallbacks();
        if ( callbacks != null && this.clientAddress != null ) {
            callbacks.onPackageRemoved( clientAddress );
            this.clientAddress = null;
        }

        synchronized ( service ) {
            // Storing the error code inside the same lock as notifyAll lets a woken waiter read
            // it.
            TmServerDeviceService.setErrorCode( service, errno );
            service.notifyAll();
        }
    }

    @Override
    public void listeningCb( String listeningIp ) {
        synchronized ( service ) {
            // The listening address is stored before notifyAll, so a woken waiter finds it set.
            TmServerDeviceService.setListeningIps( service, listeningIp );
            service.notifyAll();
        }
    }

    @Override
    public void deviceStatusChangedCb( int status ) {
        // This and each client-device callback below are dropped silently when no client device is
        // set.
        if ( TmServerDeviceService.getClientDevice( service ) != null ) {
            TmServerDeviceService.getClientDevice( service ).applyFlags( status );
        }
    }

    @Override
    public void displayConfigurationUpdatedCb( ClientDisplayConfiguration displayConfig, Rect remoteUpdatedRect ) {
        if ( TmServerDeviceService.getClientDevice( service ) != null ) {
            TmServerDeviceService.getClientDevice( service ).sendFramebufferInfo( displayConfig, remoteUpdatedRect );
        }
    }

    @Override
    public void pixelFormatUpdatedCb( PixelFormat3 pixelFormat ) {
        if ( TmServerDeviceService.getClientDevice( service ) != null ) {
            TmServerDeviceService.getClientDevice( service ).setApplicationDetails( pixelFormat );
        }
    }

    @Override
    public void sendingInitialEventMappingCb( Map clientEventsStatus ) {
        if ( TmServerDeviceService.getClientDevice( service ) != null ) {
            TmServerDeviceService.getClientDevice( service ).applyFlagMap( clientEventsStatus );
        }
    }

    @Override
    public void serverEventConfigSentCb( BaseRecord serverEventConfig ) {
        if ( TmServerDeviceService.getClientDevice( service ) != null ) {
            TmServerDeviceService.getClientDevice( service ).setPrimaryInfo( serverEventConfig );
        }
    }

    @Override
    public void eventMappingAddedCb( int serverEventId, int clientEventId ) {
        if ( TmServerDeviceService.getClientDevice( service ) != null ) {
            TmServerDeviceService.getClientDevice( service ).sendKeyState( serverEventId, clientEventId );
        }
    }

    @Override
    public void clientEventConfigReceivedCb( ExtendedRecord clientEventConfig) {
        if ( TmServerDeviceService.getClientDevice( service ) != null ) {
            TmServerDeviceService.getClientDevice( service ).setSecondaryInfo(clientEventConfig);
        }
    }

    @Override
    public void fbUnblockedCb( int lastAtId ) {
        String packageName = null;
        try {
            // An unknown application ID leaves packageName null, and the null is still passed on.
            packageName = TmServerDeviceService.getApplicationManager( service ).getApplicationById( lastAtId ).getPackageName();
        } catch( ApplicationException ex ) {
            // package name stays null
        }

        if ( TmServerDeviceService.getClientDevice( service ) != null ) {
            TmServerDeviceService.getClientDevice( service ).setClientIdentifier(packageName);
        }
    }

    @Override
    public void fbBlockingNotificationReceivedCb( Rect blockedRect, FramebufferBlockingNotification fbBlockingNotification ) {
        String packageName = null;
        try {
            packageName = TmServerDeviceService.getApplicationManager( service ).getApplicationById( fbBlockingNotification.getApplicationUniqueId() ).getPackageName();
        } catch( ApplicationException ex ) {
            // package name stays null
        }

        // Blocking is handed to the VNC server only if no client device is set or the device
        // reports the notification as unhandled; setMode then receives the application ID.
        boolean handledFbBlocking = false;
        if( TmServerDeviceService.getClientDevice( service ) != null ) {
            handledFbBlocking = TmServerDeviceService.getClientDevice( service ).startApplicationIn(packageName, fbBlockingNotification.getReason(), blockedRect);
        }

        if ( !handledFbBlocking ) {
            VncServerController vncServer = TmServerDeviceService.getVncServer( service );
            if ( vncServer != null ) {
                vncServer.setMode( fbBlockingNotification.getApplicationUniqueId() );
            }
        }
    }

    @Override
    public void audioBlockingNotificationReceived( AudioBlockingEvent audioBlockingEvent ){
        String packageName = null;
        try {
            packageName = TmServerDeviceService.getApplicationManager( service ).getApplicationById( audioBlockingEvent.getApplicationId() ).getPackageName();
        } catch( ApplicationException ex ) {
            // package name stays null
        }

        boolean handledAudioBlocking = false;
        if ( TmServerDeviceService.getClientDevice( service ) != null ) {
            // Without a client device, handledAudioBlocking stays false, so the broadcast says the
            // block was not handled externally.
            handledAudioBlocking = TmServerDeviceService.getClientDevice( service ).queryFlag( packageName, audioBlockingEvent.getReason() );
        }

        if ( DrabeFenServerDebug.DBG ) {
            if ( handledAudioBlocking ) {
                TmServerDeviceService.getLogger().info( "Audio Blocking Notification is handled by the application " + DrabeFenUtil.formatAppId( audioBlockingEvent.getApplicationId() ) );
            }
            else {
                TmServerDeviceService.getLogger().info( "Audio Blocking Notification is not handled by the application " + DrabeFenUtil.formatAppId( audioBlockingEvent.getApplicationId() ) );
            }
        }

        // a reason of 0 means the audio is no longer blocked
        if (audioBlockingEvent.getReason() != 0) {
            // Both broadcasts are limited to this service's own package. For example, reason 3 for
            // app 7 sends BLOCK_AUDIO with those two values and the handled flag, while reason 0
            // sends UNBLOCK_AUDIO with only the app ID.
            service.sendBroadcast(
                    new Intent( "com.velnenor.drabefen.vncserver.BLOCK_AUDIO" )
                    .setPackage( service.getPackageName() )
                            .putExtra( "com.velnenor.drabefen.vncserver.extra.AUDIO_BLOCK_APP_ID", audioBlockingEvent.getApplicationId() )
                            .putExtra( "com.velnenor.drabefen.vncserver.extra.AUDIO_BLOCK_REASON", audioBlockingEvent.getReason() )
                            .putExtra( "com.velnenor.drabefen.vncserver.extra.AUDIO_BLOCK_HANDLED_EXTERNALLY", handledAudioBlocking ) );
        } else {
            service.sendBroadcast(
                    new Intent( "com.velnenor.drabefen.vncserver.UNBLOCK_AUDIO" )
                    .setPackage( service.getPackageName() )
                            .putExtra( "com.velnenor.drabefen.vncserver.extra.AUDIO_BLOCK_APP_ID", audioBlockingEvent.getApplicationId() )
            );
        }
    }
}
