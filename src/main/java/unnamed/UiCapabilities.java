/*
 * Immutable set of four UI flags (available, touch, knob and drive mode) that converts to a
 * four-entry boolean Bundle. NONE is a shared instance with every flag false. equals compares all
 * four flags, and hashCode counts how many are true.
 */
package unnamed;

import android.os.Bundle;

public class UiCapabilities implements BundleConvertible
{
    private static final String AVAILABLE = "AVAILABLE";
    private static final String TOUCH_SUPPORT = "TOUCH_SUPPORT";
    private static final String KNOB_SUPPORT = "KNOB_SUPPORT";
    private static final String DRIVE_MODE = "DRIVE_MODE";
    
    /**
     * Equal by equals to any other instance with every flag false; its hashCode is 0.
     */
    public final static UiCapabilities NONE = new UiCapabilities( false, false, false, false );
    
    public final boolean available;
    
    public final boolean touchSupport;
    
    public final boolean knobSupport;
    
    public final boolean driveMode;
    
    public UiCapabilities( boolean available, boolean touchSupport, boolean knobSupport, boolean driveMode )
    {
        this.available = available;
        this.touchSupport = touchSupport;
        this.knobSupport = knobSupport;
        this.driveMode = driveMode;
    }
    
    public Bundle toBundle()
    {
        Bundle bundle = new Bundle( 4 );
        bundle.putBoolean( AVAILABLE, this.available );
        bundle.putBoolean( TOUCH_SUPPORT, this.touchSupport );
        bundle.putBoolean( KNOB_SUPPORT, this.knobSupport );
        bundle.putBoolean( DRIVE_MODE, this.driveMode );
        return bundle;
    }
    
    // Standard equals()
    public boolean equals( Object obj )
    {
        boolean equals = false;
        if ( ( obj != null ) && ( obj instanceof UiCapabilities ) )
        {
            // hashCode runs from 0 to 4 and only counts true flags. So a touch-only and a
            // knob-only instance both hash to 1, while equals keeps them apart.
            UiCapabilities other = (UiCapabilities) obj;
            //@formatter:off
            equals = (    this.available == other.available 
                       && this.touchSupport == other.touchSupport 
                       && this.knobSupport == other.knobSupport 
                       && this.driveMode == other.driveMode );
            //@formatter:on
        }
        return equals;
    }
    
    // Standard hashCode()
    public int hashCode()
    {
        //@formatter:off
        return 0 + ( this.available? 1 : 0 ) 
               + ( this.touchSupport ? 1 : 0 ) 
               + ( this.knobSupport ? 1 : 0 ) 
               + ( this.driveMode ? 1 : 0 );
        //@formatter:on
    }
}
