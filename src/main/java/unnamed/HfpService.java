package unnamed;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.util.logging.Logger;

public class HfpService extends BaseProfile
{
    private static final Logger LOG = Logger.getLogger( "com.lantarex.drabefen.bt.hfp" );
    
    private String deviceAddress;
    
    /**
     * HfpService constructor.
     */
    public HfpService( String address, BluetoothAdapter2 adapter, AppHost host )
    {
        super( address, adapter, host );
        
        // The adapter starts non-discoverable; buildLaunchUri switches discoverability on and
        // checkAccess switches it off again.
        adapter.setDiscoverable( false );
    }
    
    /**
     * Returns service name
     */
    public String getLabel()
    {
        return TransportNames.bthfpTransport;
    }
    
    /**
     * Looks at the endpoint and returns the uri to launch the service
     */
    public String buildLaunchUri( int role, ConnectionState endpoint, String iconUri, String calibrationUri )
    {
        String uri = null;
        
        adapter.setDiscoverable( true );
        
        if ( endpoint != null && endpoint.getEndpoint() != null && endpoint.getEndpoint().address != null )
        {
            // Inserts a colon after each pair of uppercase hex characters that is not at the end
            // of the input. For example, "0A1B2C3D4E5F" becomes "0A:1B:2C:3D:4E:5F". Lowercase hex
            // characters are not matched.
            deviceAddress = endpoint.getEndpoint().address.replaceAll( "([0-9A-F]{2}(?!\\Z))", "$1:" );
            
            if ( !endpoint.getEndpoint().secure )
            {
                // BT has a default pin of 0000
                if ( adapter.pairWith( deviceAddress, "0000" ) )
                {
                    // Reached only when pairing with PIN "0000" succeeds. If pairing fails, uri
                    // stays null, so no status change or callbacks follow and the caller gets
                    // null.
                    uri = getLabel() + "://" + getAdapterAddress().replaceAll( ":", "" );
                }
            }
            else
            {
                // A secure endpoint is not paired here; the URI comes from the adapter's own
                // address alone.
                if ( DrabeFenServerDebug.DBG )
                {
                    LOG.info( "Simply turning BT On" );
                }
                
                releaseAdapter();
                uri = getLabel() + "://" + getAdapterAddress().replaceAll( ":", "" );
            }
        }
        else
        {
            if ( DrabeFenServerDebug.DBG )
            {
                LOG.info( "Simply turning BT On" );
            }
            
            releaseAdapter();
            // This branch leaves deviceAddress as it was, so a later disconnectDevice sends
            // callbacks only if an earlier call stored an address.
            uri = getLabel() + "://" + getAdapterAddress().replaceAll( ":", "" );
        }
        
        if ( uri != null )
        {
            // Status 1 and the two callbacks follow only for a non-null URI.
            setStatus( 1 );
            
            ClientListener2 callbacks = getHost().getCallbacks();
            if ( callbacks != null )
            {
                callbacks.onRectChanged( 64, 1, -1 );
                callbacks.onRectChanged( 128, 1, -1 );
            }
        }
        
        return uri;
    }
    
    /**
     * Checks if the launchUri is valid
     */
    public boolean checkAccess( int role, ConnectionState endpoint )
    {
        boolean result = false;
        
        // Discoverability goes off before the endpoint is checked, so it happens even when the
        // method returns false.
        adapter.setDiscoverable( false );
        
        if ( endpoint != null && endpoint.getEndpoint() != null && endpoint.getEndpoint().address != null )
        {
            // Same formatting as in buildLaunchUri. disconnectDevice then acts on this stored
            // address and clears it.
            deviceAddress = endpoint.getEndpoint().address.replaceAll( "([0-9A-F]{2}(?!\\Z))", "$1:" );
            
            disconnectDevice();
            result = true;
        }
        else
        {
            // With no usable endpoint address, status goes to 3 without any callbacks, and the
            // method returns false.
            setStatus( 3 );
        }
        
        return result;
    }
    
    /**
     * Returns bt service category "bi"
     */
    @Override
    public String getCategory()
    {
        return "bi";
    }
    
    /**
     * Returns "busy" while the adapter is powered, otherwise "free"
     */
    @Override
    public String getDescription()
    {
        return adapter.isPowered() ? "busy" : "free";
    }
    
    /**
     * Returns bt service type "phone"
     */
    @Override
    public String getType2()
    {
        return "phone";
    }
    
    /**
     * Returns bt service role
     */
    @Override
    public int getRole()
    {
        return 17;
    }
    
    /**
     * Makes this service go to a terminated state and call the disconnectCallback
     */
    public void disconnectDevice()
    {
        setStatus( 3 );
        
        if ( deviceAddress != null )
        {
            adapter.isPaired( deviceAddress );
            // Clearing the address means a second disconnectDevice call only sets status 3 and
            // does not repeat the callbacks.
            deviceAddress = null;
            
            ClientListener2 callbacks = getHost().getCallbacks();
            if ( callbacks != null )
            {
                callbacks.onSizeChanged( 64, 1 );
                callbacks.onSizeChanged( 128, 1 );
            }
        }
    }
}
