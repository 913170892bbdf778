/*
 * Android Service base that passes each of its operations to a ServiceHost built from this service
 * and the given session handler. onBind returns whatever binder the host gives for the intent.
 * onDestroy stops the host before the platform's own teardown runs.
 */
package unnamed;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DrabeFenService extends Service
{
    private final ServiceHost host;
    
    public DrabeFenService( SessionHandler sessionHandler )
    {
        // The only constructor, so every instance has a host, and the methods below rely on it
        // being set.
        host = new ServiceHost( this, sessionHandler );
    }
    
    public final SessionHandler getSession()
    {
        return host.getListener();
    }
    
    public void setCapabilities( UiCapabilities uiCapabilities )
    {
        host.setOptions( uiCapabilities );
    }
    
    public void setEnabled( boolean enabled ) throws AcmsException
    {
        host.setSessionEnabled( enabled );
    }
    
    public byte[] readResource( String url ) throws ApiException
    {
        return host.parseString( url );
    }
    
    public void start() throws ApiException
    {
        host.start();
    }
    
    @Override
    public IBinder onBind( Intent intent )
    {
        return host.bindFor( intent );
    }
    
    @Override
    public void onDestroy()
    {
        host.stop();
        super.onDestroy();
    }
}
