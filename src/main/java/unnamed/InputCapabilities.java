/*
 * Immutable description of a client's input side: keyboard and UI language and country strings;
 * integer support values for knob, device, multimedia and function keys, touch and pressure; and
 * an ITU key flag. toBundle writes all eleven values under fixed keys, and no reading counterpart
 * exists here. equals first requires each of the four strings to be null on both sides or on
 * neither, then compares values. hashCode adds every field, wrapping on int overflow, so equal
 * objects hash alike.
 */
package unnamed;

import android.os.Bundle;

public class InputCapabilities implements BundleConvertible
{
    private static final String KEYBOARD_LANGUAGE = "KEYBOARD_LANGUAGE";
    private static final String KEYBOARD_COUNTRY = "KEYBOARD_COUNTRY";
    private static final String UI_LANGUAGE = "UI_LANGUAGE";
    private static final String UI_COUNTRY = "UI_COUNTRY";
    private static final String KNOB_KEY_SUPPORT = "KNOB_KEY_SUPPORT";
    private static final String DEVICE_KEY_SUPPORT = "DEVICE_KEY_SUPPORT";
    private static final String MULTIMEDIA_KEY_SUPPORT = "MULTIMEDIA_KEY_SUPPORT";
    private static final String FUNC_KEY_SUPPORT = "FUNC_KEY_SUPPORT";
    private static final String ITU_KEY_SUPPORT = "ITU_KEY_SUPPORT";
    private static final String TOUCH_SUPPORT = "TOUCH_SUPPORT";
    private static final String PRESSURE_MASK = "PRESSURE_MASK";
    
    public final String keyboardLanguage;
    
    public final String keyboardCountry;
    
    public final String uiLanguage;
    
    public final String uiCountry;
    
    /**
     * Stored and compared as an opaque int; nothing here checks its range or bits.
     */
    public final int knobKeySupport;
    
    public final int deviceKeySupport;
    
    public final int multimediaKeySupport;
    
    public final int funcKeySupport;
    
    public final boolean ituKeySupport;
    
    public final int touchSupport;
    
    /**
     * Like the key support values, it is compared as a whole int and added directly into hashCode.
     */
    public final int pressureMask;
    
    /**
     * Takes the eleven values in field order and checks none of them.
     */
    public InputCapabilities( String keyboardLanguage, String keyboardCountry, String uiLanguage, String uiCountry, int knobKeySupport, int deviceKeySupport, int multimediaKeySupport, int funcKeySupport, boolean ituKeySupport,
            int touchSupport, int pressureMask )
    {
        this.keyboardLanguage = keyboardLanguage;
        this.keyboardCountry = keyboardCountry;
        this.uiLanguage = uiLanguage;
        this.uiCountry = uiCountry;
        this.knobKeySupport = knobKeySupport;
        this.deviceKeySupport = deviceKeySupport;
        this.multimediaKeySupport = multimediaKeySupport;
        this.funcKeySupport = funcKeySupport;
        this.ituKeySupport = ituKeySupport;
        this.touchSupport = touchSupport;
        this.pressureMask = pressureMask;
    }
    
    public Bundle toBundle()
    {
        // The capacity of 11 matches the eleven entries put below.
        Bundle bundle = new Bundle( 11 );
        // A null string is stored as a null value under its key.
        bundle.putString( KEYBOARD_LANGUAGE, this.keyboardLanguage );
        bundle.putString( KEYBOARD_COUNTRY, this.keyboardCountry );
        bundle.putString( UI_LANGUAGE, this.uiLanguage );
        bundle.putString( UI_COUNTRY, this.uiCountry );
        bundle.putInt( KNOB_KEY_SUPPORT, this.knobKeySupport );
        bundle.putInt( DEVICE_KEY_SUPPORT, this.deviceKeySupport );
        bundle.putInt( MULTIMEDIA_KEY_SUPPORT, this.multimediaKeySupport );
        bundle.putInt( FUNC_KEY_SUPPORT, this.funcKeySupport );
        // ITU_KEY_SUPPORT is the only boolean entry; every other non-string entry is an int.
        bundle.putBoolean( ITU_KEY_SUPPORT, this.ituKeySupport );
        bundle.putInt( TOUCH_SUPPORT, this.touchSupport );
        bundle.putInt( PRESSURE_MASK, this.pressureMask );
        return bundle;
    }
    
    // Standard equals()
    public boolean equals( Object obj )
    {
        boolean equals = false;
        if ( ( obj != null ) && ( obj instanceof InputCapabilities ) )
        {
            // For example, uiCountry "DE" against null fails the null-ness test and leaves equals
            // false without comparing values, while null against null passes and counts as a
            // match.
            InputCapabilities other = (InputCapabilities) obj;
            // check if both strings are null or both are non-null
            if ( ( keyboardLanguage == null ) == ( other.keyboardLanguage == null ) && ( keyboardCountry == null ) == ( other.keyboardCountry == null ) && ( uiLanguage == null ) == ( other.uiLanguage == null )
                    && ( uiCountry == null ) == ( other.uiCountry == null ) )
            {
                //@formatter:off
                equals = ( ( keyboardLanguage == null ) || ( keyboardLanguage.equals( other.keyboardLanguage ) ) )
                         && ( ( keyboardCountry == null) || ( keyboardCountry.equals( other.keyboardCountry ) ) )
                         && ( ( uiLanguage == null ) || (uiLanguage.equals( other.uiLanguage ) ) )
                         && ( ( uiCountry == null ) || (uiCountry.equals( other.uiCountry ) ) )
                         && ( this.knobKeySupport == other.knobKeySupport )
                         && ( this.deviceKeySupport == other.deviceKeySupport ) 
                         && ( this.multimediaKeySupport == other.multimediaKeySupport ) 
                         && ( this.funcKeySupport == other.funcKeySupport ) 
                         && ( this.ituKeySupport == other.ituKeySupport ) 
                         && ( this.touchSupport == other.touchSupport ) 
                         && ( this.pressureMask == other.pressureMask );
                //@formatter:on
            }
        }
        // Null and non-InputCapabilities arguments give false, because equals starts out false.
        return equals;
    }
    
    /**
     * Standard hashCode()
     */
    public int hashCode()
    {
        //@formatter:off
        return 0 + ParcelUtils.hashString( this.keyboardLanguage )
               + ParcelUtils.hashString( this.keyboardCountry ) 
               + ParcelUtils.hashString( this.uiLanguage ) 
               + ParcelUtils.hashString( this.uiCountry ) 
               + this.knobKeySupport 
               + this.deviceKeySupport 
               + this.multimediaKeySupport 
               + this.funcKeySupport
               + ( this.ituKeySupport ? 1 : 0 ) 
               + this.touchSupport 
               + this.pressureMask;
        //@formatter:on
    }
}
