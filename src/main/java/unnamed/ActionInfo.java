/*
 * Carries one action's id, name, launch flag and icon URL in public mutable fields, and converts
 * them to and from an Android Bundle under four fixed string keys. fromBundle reads the same keys
 * that toBundle writes, so a round trip gives back an equal object. equals and hashCode cover all
 * four fields, and a null string matches only another null.
 */
package unnamed;

import android.os.Bundle;

public class ActionInfo implements BundleConvertible
{
    private static final String ACTION_ID = "ACTION_ID";
    private static final String ACTION_NAME = "ACTION_NAME";
    private static final String LAUNCH_APP = "LAUNCH_APP";
    private static final String ICON_URL = "ICON_URL";
    
    public int actionId;
    
    public String actionName;
    
    public boolean launchApp;
    
    public String iconUrl;
    
    /**
     * Constructor of ActionInfo
     */
    public ActionInfo( int actionId, String actionName, boolean launchApp, String iconUrl )
    {
        this.actionId = actionId;
        this.actionName = actionName;
        this.launchApp = launchApp;
        this.iconUrl = iconUrl;
    }
    
    /**
     * Method responsible for building a ActionInfo based on a bundle
     */
    public static ActionInfo fromBundle( Bundle bundle )
    {
        ActionInfo actionInfo = null;
        // A null bundle yields null, not an object filled with default values.
        if ( bundle != null )
        {
            // A missing ACTION_ID reads as 0, a missing LAUNCH_APP as false, and a missing string
            // as null.
            int actionId = bundle.getInt( ACTION_ID );
            String actionName = bundle.getString( ACTION_NAME );
            boolean launchApp = bundle.getBoolean( LAUNCH_APP, false );
            String iconUrl = bundle.getString( ICON_URL );
            actionInfo = new ActionInfo( actionId, actionName, launchApp, iconUrl );
        }
        return actionInfo;
    }
    
    @Override
    public Bundle toBundle()
    {
        Bundle actionInfo = new Bundle( 4 );
        actionInfo.putInt( ACTION_ID, this.actionId );
        actionInfo.putString( ACTION_NAME, this.actionName );
        actionInfo.putBoolean( LAUNCH_APP, this.launchApp );
        actionInfo.putString( ICON_URL, this.iconUrl );
        return actionInfo;
    }
    
    // Standard equals()
    public boolean equals( Object obj )
    {
        boolean equals = false;
        if ( ( obj != null ) && ( obj instanceof ActionInfo ) )
        {
            ActionInfo other = (ActionInfo) obj;
            // If exactly one side has a null name, or exactly one has a null icon URL, the objects
            // differ. Past this check, two nulls count as equal and non-null strings compare with
            // equals.
            if ( ( actionName == null ) != ( other.actionName == null ) || ( iconUrl == null ) != ( other.iconUrl == null ) )
            {
                equals = false;
            }
            else
            {
                equals = this.actionId == other.actionId && ( actionName == null || actionName.equals( other.actionName ) ) 
                && this.launchApp == other.launchApp && ( iconUrl == null || iconUrl.equals( other.iconUrl ) );
            }
        }
        return equals;
    }
    
    // Standard hashCode()
    public int hashCode()
    {
        // Sums the fields, with a null string adding 0 and launchApp adding 1. Equal objects give
        // equal sums, but id 1 with launchApp true and id 2 with launchApp false collide.
        return 0 + this.actionId + ParcelUtils.hashString( this.actionName ) + ( this.launchApp ? 1 : 0 ) + ParcelUtils.hashString( this.iconUrl );
    }
}
