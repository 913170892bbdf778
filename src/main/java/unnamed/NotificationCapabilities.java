/*
 * Mutable set of notification limits: a supported flag plus maximum counts and lengths for
 * actions, action names, titles and bodies, written into a five-entry Bundle under literal keys.
 * equals compares all five fields, and hashCode adds them, with the flag counting as 1 or 0.
 */
package unnamed;

import android.os.Bundle;

public class NotificationCapabilities implements BundleConvertible
{
    /**
     * These public non-final fields start at false and 0 until the caller sets them, so a fresh
     * instance bundles as unsupported with all limits at zero.
     */
    public boolean notificationSupported;
    
    public int maxActions;
    
    public int maxActionNameLength;
    
    public int maxTitleLength;
    
    public int maxBodyLength;
    
    public Bundle toBundle()
    {
        Bundle bundle = new Bundle( 5 );
        bundle.putBoolean( "NOTIFICATION_SUPPORTED", this.notificationSupported );
        bundle.putInt( "MAX_ACTIONS", this.maxActions );
        bundle.putInt( "MAX_ACTION_NAME_LENGTH", this.maxActionNameLength );
        bundle.putInt( "MAX_TITLE_LENGTH", this.maxTitleLength );
        bundle.putInt( "MAX_BODY_LENGTH", this.maxBodyLength );
        return bundle;
    }
    
    // Standard equals()
    public boolean equals( Object obj )
    {
        boolean equals = false;
        if ( ( obj != null ) && ( obj instanceof NotificationCapabilities ) )
        {
            // hashCode only adds the fields. So maxActions 3 with maxTitleLength 0 hashes the same
            // as maxActions 0 with maxTitleLength 3, although equals tells them apart.
            NotificationCapabilities other = (NotificationCapabilities) obj;
            //@formatter:off
            equals = (    this.notificationSupported == other.notificationSupported 
                       && this.maxActions == other.maxActions 
                       && this.maxActionNameLength == other.maxActionNameLength 
                       && this.maxTitleLength == other.maxTitleLength 
                       && this.maxBodyLength == other.maxBodyLength );
            //@formatter:on
        }
        return equals;
    }
    
    // Standard hashCode()
    public int hashCode()
    {
        //@formatter:off
        return 0 +  ( this.notificationSupported ? 1 : 0 ) 
               + this.maxActions 
               + this.maxActionNameLength 
               + this.maxTitleLength 
               + this.maxBodyLength;
        //@formatter:on
    }
}
