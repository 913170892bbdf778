package unnamed;

import java.util.logging.Logger;

/**
 * Bluetooth audio profile: launching powers the adapter and connects, and checkAccess powers it
 * off and unbonds.
 */
public class A2dpService extends BaseProfile
{
    
    private static final Logger LOG = Logger.getLogger( "com.lantarex.drabefen.bt.a2dp" );
    
    private String deviceAddress;
    
    /**
     * A2dpService constructor.
     */
    public A2dpService( String address, BluetoothAdapter2 adapter, AppHost host )
    {
        super( address, adapter, host );
        
        // The adapter starts powered off and stays so until buildLaunchUri runs.
        adapter.setPowered( false );
    }
    
    /**
     * Returns service name
     */
    public String getLabel()
    {
        return TransportNames.bta2dpTransport;
    }
    
    /**
     * Looks at the endpoint and returns the uri to launch the service
     */
    @Override
    public String buildLaunchUri( int role, ConnectionState endpoint, String iconUri, String calibrationUri )
    {
        // Stays null only when a device with no pairing required fails to connect; every other
        // path gives a URI.
        String uri = null;
        
        adapter.setPowered( true );
        
        if ( endpoint != null && endpoint.getEndpoint() != null && endpoint.getEndpoint().address != null )
        {
            // insert a colon after every hex byte pair except the last
            deviceAddress = endpoint.getEndpoint().address.replaceAll( "([0-9A-F]{2}(?!\\Z))", "$1:" );
            
            if ( !endpoint.getEndpoint().secure )
            {
                // BT has a default pin of 0000
                if ( adapter.connectTo( deviceAddress, "0000" ) )
                {
                    // The URI carries the adapter address with its colons taken out.
                    uri = getLabel() + "://" + getAdapterAddress().replaceAll( ":", "" );
                }
            }
            else
            {
                releaseAdapter();
                uri = getLabel() + "://" + getAdapterAddress().replaceAll( ":", "" );
            }
        }
        else
        {
            releaseAdapter();
            uri = getLabel() + "://" + getAdapterAddress().replaceAll( ":", "" );
        }
        
        if ( uri != null )
        {
            // Set only on success, before listeners are told.
            setStatus( 1 );
            
            ClientListener2 callbacks = getHost().getCallbacks();
            if ( callbacks != null )
            {
                callbacks.onRectChanged( 16, 1, -1 );
            }
        }
        
        return uri;
    }
    
    /**
     * Checks if the launchUri is valid
     */
    @Override
    public boolean checkAccess( int role, ConnectionState endpoint )
    {
        boolean result = false;
        
        // Powers the adapter off before looking at the endpoint.
        adapter.setPowered( false );
        
        if ( endpoint != null && endpoint.getEndpoint() != null && endpoint.getEndpoint().address != null )
        {
            deviceAddress = endpoint.getEndpoint().address.replaceAll( "([0-9A-F]{2}(?!\\Z))", "$1:" );
            
            // Clears and unbonds the stored address and reports the change.
            disconnectDevice();
            result = true;
        }
        else
        {
            // No usable endpoint: the status is still set to 3 and false is returned.
            setStatus( 3 );
        }
        
        return result;
    }
    
    /**
     * Returns bt service category "out"
     */
    @Override
    public String getCategory()
    {
        return "out";
    }
    
    /**
     * Returns "busy" while the adapter is discoverable, otherwise "free"
     */
    @Override
    public String getDescription()
    {
        return adapter.isDiscoverable() ? "busy" : "free";
    }
    
    /**
     * Returns bt service type "application"
     */
    @Override
    public String getType2()
    {
        return "application";
    }
    
    /**
     * Returns bt service role
     */
    @Override
    public int getRole()
    {
        return 2;
    }
    
    /**
     * Makes this service go to a terminated state and call the disconnectCallback
     */
    public void disconnectDevice()
    {
        // The status is set even when no address is stored.
        setStatus( 3 );
        
        if ( deviceAddress != null )
        {
            adapter.removeBond( deviceAddress );
            // Cleared so a second call does not unbond or notify again.
            deviceAddress = null;
            
            ClientListener2 callbacks = getHost().getCallbacks();
            if ( callbacks != null )
            {
                callbacks.onSizeChanged( 16, 1 );
            }
        }
    }
}
