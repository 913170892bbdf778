/*
 * Immutable record of a client's version numbers and its identity strings: identifier, friendly
 * name, manufacturer, model name and model number. It is written to a Bundle under seven fixed
 * keys, and no reading counterpart exists here. equals compares all seven fields, and hashCode
 * adds them so that equal objects hash alike.
 */
package unnamed;

import android.os.Bundle;

public class ClientInfo implements BundleConvertible
{
    private static final String VERSION_MAJOR = "VERSION_MAJOR";
    private static final String VERSION_MINOR = "VERSION_MINOR";
    private static final String CLIENT_IDENTIFIER = "CLIENT_IDENTIFIER";
    private static final String CLIENT_FRIENDLY_NAME = "CLIENT_FRIENDLY_NAME";
    private static final String CLIENT_MANUFACTURER = "CLIENT_MANUFACTURER";
    private static final String CLIENT_MODEL_NAME = "CLIENT_MODEL_NAME";
    private static final String CLIENT_MODEL_NUMBER = "CLIENT_MODEL_NUMBER";
    
    /**
     * Version numbers are plain ints with no range check. They feed both equals and the additive
     * hashCode.
     */
    public final int versionMajor;
    
    public final int versionMinor;
    
    public final String clientIdentifier;
    
    public final String clientFriendlyName;
    
    public final String clientManufacturer;
    
    public final String clientModelName;
    
    public final String clientModelNumber;
    
    public ClientInfo( int versionMajor, int versionMinor, String clientIdentifier, String clientFriendlyName, String clientManufacturer, String clientModelName, String clientModelNumber )
    {
        this.versionMajor = versionMajor;
        this.versionMinor = versionMinor;
        this.clientIdentifier = clientIdentifier;
        this.clientFriendlyName = clientFriendlyName;
        this.clientManufacturer = clientManufacturer;
        this.clientModelName = clientModelName;
        this.clientModelNumber = clientModelNumber;
    }
    
    @Override
    public Bundle toBundle()
    {
        // The capacity of 7 matches the seven put calls below; it is an initial size, not a limit.
        Bundle bundle = new Bundle( 7 );
        bundle.putInt( VERSION_MAJOR, this.versionMajor );
        bundle.putInt( VERSION_MINOR, this.versionMinor );
        // A null string is stored as a null value under its key, not left out.
        bundle.putString( CLIENT_IDENTIFIER, this.clientIdentifier );
        bundle.putString( CLIENT_FRIENDLY_NAME, this.clientFriendlyName );
        bundle.putString( CLIENT_MANUFACTURER, this.clientManufacturer );
        bundle.putString( CLIENT_MODEL_NAME, this.clientModelName );
        bundle.putString( CLIENT_MODEL_NUMBER, this.clientModelNumber );
        return bundle;
    }
    
    // Standard equals()
    public boolean equals( Object obj )
    {
        boolean equals = false;
        if ( ( obj != null ) && ( obj instanceof ClientInfo ) )
        {
            // Strings go through equalsSafe: two nulls are equal, and a null on one side only is
            // unequal. A non-null object of another type gives false, because equals starts out
            // false.
            ClientInfo other = (ClientInfo) obj;
            //@formatter:off
            equals = this.versionMajor == other.versionMajor 
                     && this.versionMinor == other.versionMinor 
                     && ParcelUtils.equalsSafe( this.clientIdentifier, other.clientIdentifier ) 
                     && ParcelUtils.equalsSafe( this.clientFriendlyName, other.clientFriendlyName ) 
                     && ParcelUtils.equalsSafe( this.clientManufacturer, other.clientManufacturer ) 
                     && ParcelUtils.equalsSafe( this.clientModelName, other.clientModelName ) 
                     && ParcelUtils.equalsSafe( this.clientModelNumber, other.clientModelNumber );
            //@formatter:on
        }
        return equals;
    }
    
    /**
     * Standard hashCode()
     */
    public int hashCode()
    {
        //@formatter:off
        return 0 + this.versionMajor
               + this.versionMinor 
               + ParcelUtils.hashString( this.clientIdentifier ) 
               + ParcelUtils.hashString( this.clientFriendlyName ) 
               + ParcelUtils.hashString( this.clientManufacturer ) 
               + ParcelUtils.hashString( this.clientModelName ) 
               + ParcelUtils.hashString( this.clientModelNumber );
        //@formatter:on
    }
}
