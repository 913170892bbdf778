/*
 * Mutable service descriptor: version numbers, an id and an optional name, written to a Bundle
 * under four fixed keys. equals compares all four fields, using equalsSafe for the name, and
 * hashCode adds them.
 */
package unnamed;

import android.os.Bundle;

public class ServiceDescriptor implements BundleConvertible
{
    private static final String VERSION_MAJOR = "VERSION_MAJOR";
    private static final String VERSION_MINOR = "VERSION_MINOR";
    private static final String SERVICE_ID = "SERVICE_ID";
    private static final String SERVICE_NAME = "SERVICE_NAME";
    
    public int versionMajor;
    
    public int versionMinor;
    
    /**
     * Fields stay at 0 and null until the caller sets them.
     */
    public int serviceId;
    
    public String serviceName;
    
    public Bundle toBundle()
    {
        Bundle bundle = new Bundle( 4 );
        bundle.putInt( VERSION_MAJOR, this.versionMajor );
        bundle.putInt( VERSION_MINOR, this.versionMinor );
        bundle.putInt( SERVICE_ID, this.serviceId );
        // A null name is left out of the bundle, so a reader finds the SERVICE_NAME key absent
        // rather than holding null.
        if ( this.serviceName != null )
        {
            bundle.putString( SERVICE_NAME, this.serviceName );
        }
        return bundle;
    }
    
    // Standard equals()
    public boolean equals( Object obj )
    {
        boolean equals = false;
        if ( ( obj != null ) && ( obj instanceof ServiceDescriptor ) )
        {
            // The name goes through equalsSafe, so two null names match, and a null name never
            // matches a non-null one.
            ServiceDescriptor other = (ServiceDescriptor) obj;
            //@formatter:off
            equals = ( this.versionMajor == other.versionMajor 
                    && this.versionMinor == other.versionMinor 
                    && this.serviceId == other.serviceId 
                    && ParcelUtils.equalsSafe( this.serviceName, other.serviceName ) );
            //@formatter:on
        }
        return equals;
    }
    
    // Standard hashCode()
    public int hashCode()
    {
        //@formatter:off
        return 0 + this.versionMajor
               + this.versionMinor
               + this.serviceId
               + ParcelUtils.hashString( this.serviceName );
        //@formatter:on
    }
}
