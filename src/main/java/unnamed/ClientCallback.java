/*
 * Declares, as abstract methods with no shared state, the operations a registered client must
 * implement. ServiceBinder.registerCallback hands such an object to the session controller through
 * attachClient.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public abstract class ClientCallback
{
    public abstract boolean registerListener( AppProfile profile );
    
    public abstract void unregisterListener( AppProfile profile );
    
    public abstract void releaseListener( AppProfile profile );
    
    public abstract boolean evaluateState( boolean enabled1, boolean enabled2 );
    
    public abstract void detachListener( AppProfile appProfile );
    
    public abstract boolean hasEntry( String val1, int val2 );
    
    public abstract void setFlag( String val1, boolean enabled );
    
    public abstract void updateCount( String title, int count );
    
    public abstract void setRegion( String uri, int val1, int val2, int icon );
    
    public abstract boolean isValidRange( String val1, int val2, int val3 );
    
    public abstract void setIndices( String val1, int[] array );
    
    /**
     * The only item operation that returns an int. Its items list is raw-typed, like the one in
     * setItems, so the compiler does not check the element type.
     */
    public abstract int insertItem( String val1, String title, String url, Uri iconUri, List items );
    
    public abstract void setItems( String val1, int val2, int val3, List items );
    
    public abstract void removeEntry( String val1, int val2 );
    
    public abstract void updateOptions( String url, int mode, int subscription, Bundle bundle );
    
    public abstract void removeRange( String val1, int val2, int val3 );
    
    public abstract boolean checkAccess( String url, int mode, int subscription1 );
    
}
