package unnamed;

/**
 * Shared base for Bluetooth profiles; the component name is the address given at construction.
 */
public abstract class BaseProfile extends AppInfo2
{
    protected final BluetoothAdapter2 adapter;
    
    protected final String address;
    
    BaseProfile( String address, BluetoothAdapter2 adapter, AppHost host )
    {
        super( host );
        
        this.address = address;
        this.adapter = adapter;
    }
    
    /**
     * Getter for getType2
     */
    public String getType2()
    {
        return "none";
    }
    
    /**
     * Getter for getRole
     */
    public int getRole()
    {
        return 0;
    }
    
    /**
     * Getter for getPackageName
     */
    @Override
    public String getPackageName()
    {
        return "";
    }
    
    /**
     * Getter for getComponentName
     */
    @Override
    public String getComponentName()
    {
        return address;
    }
    
    /**
     * Getter for getPriority
     */
    @Override
    public int getPriority()
    {
        // Fixed priority shared by every profile.
        return -268435456;
    }
    
    /**
     * Getter for getType
     */
    @Override
    public int getType()
    {
        return 0;
    }
    
    /**
     * Getter for getMetaData
     */
    @Override
    public AppConfig getMetadata()
    {
        // Built from the overridable getters, so subclass values show up in the config.
        AppConfig config = new AppConfig();
        config.componentName = getComponentName();
        config.label = getLabel();
        config.category = getCategory();
        config.priority = getPriority();
        config.subtype = getType2();
        config.mode = getRole();
        config.description = getDescription();
        return config;
    }
    
    /**
     * Runs the adapter's busy check, if there is an adapter; the result is not used
     */
    public void releaseAdapter()
    {
        if ( adapter != null )
        {
            adapter.isBusy();
        }
    }
    
    /**
     * Getter for getAdapterAddress
     */
    public String getAdapterAddress()
    {
        // Null when there is no adapter; callers that call replaceAll on the result then fail.
        return adapter != null ? adapter.getAddress() : null;
    }
}
