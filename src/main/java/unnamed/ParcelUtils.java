/*
 * Static helpers shared by the BundleConvertible classes: hashing of strings and Rects that
 * accepts null, equality that accepts null, and conversion of a Rect to and from a Bundle holding
 * X, Y, WIDTH and HEIGHT ints. rectToBundle and rectFromBundle use the same four keys, so a Rect
 * written by one is rebuilt by the other.
 */
package unnamed;

import android.graphics.Rect;
import android.os.Bundle;

public class ParcelUtils
{
    public static final int hashRect( Rect rect )
    {
        int hash = 0;
        if ( rect != null )
        {
            // Adds the four edges; a null Rect gives 0, and Rect(10, 20, 30, 40) gives 100.
            hash += rect.bottom;
            hash += rect.left;
            hash += rect.right;
            hash += rect.top;
        }
        return hash;
    }
    
    public static final int hashString( String str )
    {
        int hash = 0;
        if ( str != null )
        {
            // A null string hashes to 0, which lets callers add string hashes without null checks.
            hash = str.hashCode();
        }
        return hash;
    }
    
    public static final Rect rectFromBundle( Bundle bundle )
    {
        Rect rect = null;
        if ( bundle != null )
        {
            // Make sure bundle contains/provides correct RECT information
            Object xCoord = bundle.get( "X" );
            // A missing key, or a value that is not an Integer, makes the whole result null rather
            // than a partial Rect.
            if ( ( xCoord == null ) || ( xCoord instanceof Integer == false ) )
            {
                return null;
            }
            Object yCoord = bundle.get( "Y" );
            if ( ( yCoord == null ) || ( yCoord instanceof Integer == false ) )
            {
                return null;
            }
            Object rectWidth = bundle.get( "WIDTH" );
            if ( ( rectWidth == null ) || ( rectWidth instanceof Integer == false ) )
            {
                return null;
            }
            Object rectHeight = bundle.get( "HEIGHT" );
            if ( ( rectHeight == null ) || ( rectHeight instanceof Integer == false ) )
            {
                return null;
            }
            
            // Create the Rect
            rect = new Rect( (int) xCoord, (int) yCoord, (int) xCoord + (int) rectWidth, (int) yCoord + (int) rectHeight );
        }
        // The Rect has left X, top Y, right X+WIDTH and bottom Y+HEIGHT, so X 10, Y 20, WIDTH 30
        // and HEIGHT 40 give Rect(10, 20, 40, 60). A null bundle returns null.
        return rect;
    }
    
    public static final Bundle toBundle( BundleConvertible b )
    {
        return b != null ? b.toBundle() : null;
    }
    
    public static final boolean equalsSafe( Object obj1, Object obj2 )
    {
        final boolean equals;
        // The identity test covers two nulls. A null first argument against a non-null second
        // gives false; otherwise the first object's equals decides.
        if ( obj1 == obj2 )
        {
            equals = true;
        }
        else if ( obj1 == null )
        {
            equals = false;
        }
        else
        {
            equals = obj1.equals( obj2 );
        }
        return equals;
    }
    
    /**
     * Builds a bundle holding the position and size of a Rect
     */
    public static final Bundle rectToBundle( Rect rect )
    {
        Bundle bundle = null;
        if ( rect == null )
        {
            bundle = null;
        }
        else
        {
            bundle = new Bundle( 4 );
            bundle.putInt( "X", rect.left );
            bundle.putInt( "Y", rect.top );
            // width() is right minus left and height() is bottom minus top, so rectFromBundle
            // rebuilds the same four edges.
            bundle.putInt( "WIDTH", rect.width() );
            bundle.putInt( "HEIGHT", rect.height() );
        }
        return bundle;
    }
}
