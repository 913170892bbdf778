/*
 * Immutable viewport: a Rect plus application and content category ints, stored as a nested RECT
 * bundle next to two int entries. fromBundle accepts only a bundle whose RECT entry ParcelUtils
 * can rebuild. toBundle leaves RECT out when the rect is null, so an instance with a null rect
 * comes back from the round trip as null.
 */
package unnamed;

import android.graphics.Rect;
import android.os.Bundle;

public class ViewportInfo implements BundleConvertible
{
    private static final String RECT = "RECT";
    private static final String APPLICATION_CATEGORY = "APPLICATION_CATEGORY";
    private static final String CONTENT_CATEGORY = "CONTENT_CATEGORY";
    
    public final Rect rect;
    
    public final int applicationCategory;
    
    public final int contentCategory;
    
    public ViewportInfo( Rect rect, int applicationCategory, int contentCategory )
    {
        this.rect = rect;
        this.applicationCategory = applicationCategory;
        this.contentCategory = contentCategory;
    }
    
    public static ViewportInfo fromBundle( Bundle bundle )
    {
        ViewportInfo viewportInfo = null;
        
        if ( bundle != null )
        {
            Bundle rectBundle = bundle.getBundle( RECT );
            Rect rect = ParcelUtils.rectFromBundle( rectBundle );
            // Without a valid rect the categories are not read and null is returned; a missing
            // category defaults to 0.
            if ( rect != null )
            {
                int applicationType = bundle.getInt( APPLICATION_CATEGORY, 0 );
                int contentType = bundle.getInt( CONTENT_CATEGORY, 0 );
                viewportInfo = new ViewportInfo( rect, applicationType, contentType );
            }
        }
        
        return viewportInfo;
    }
    
    @Override
    public Bundle toBundle()
    {
        Bundle bundle = new Bundle( 3 );
        // A null rect gives a null nested bundle, and then the RECT key is skipped.
        Bundle rectBundle = ParcelUtils.rectToBundle( this.rect );
        if ( rectBundle != null )
        {
            bundle.putBundle( RECT, rectBundle );
        }
        bundle.putInt( APPLICATION_CATEGORY, this.applicationCategory );
        bundle.putInt( CONTENT_CATEGORY, this.contentCategory );
        return bundle;
    }
    
    // Standard equals()
    public boolean equals( Object obj )
    {
        boolean equals = false;
        if ( ( obj != null ) && ( obj instanceof ViewportInfo ) )
        {
            ViewportInfo other = (ViewportInfo) obj;
            // Rects match when both are null or when rect.equals holds; a null own rect against a
            // non-null one fails both tests.
            equals = ( ( rect != null && rect.equals( other.rect ) ) || ( other.rect == rect ) ) 
                    && this.contentCategory == other.contentCategory 
                    && this.applicationCategory == other.applicationCategory;
        }
        return equals;
    }
    
    // Standard hashCode()
    public int hashCode()
    {
        //@formatter:off
        return 0 + ParcelUtils.hashRect( this.rect ) 
               + this.contentCategory 
               + this.applicationCategory;
    }
}
