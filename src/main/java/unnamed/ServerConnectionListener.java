package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection listener for the remote control service.
 *
 */
class ServerConnectionListener implements ServiceConnection
{
    /**
     * Also used as the monitor when the binder reference is cleared.
     */
    final RemoteControlClient server;

    ServerConnectionListener(RemoteControlClient server)
    {
        this.server = server;
    }
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // Register with the remote control service on a separate thread
        new Thread(new ServiceBindTask(this, service), "RC registration thread").start();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        // Synchronizes on the same object as the registration side so a clear and a set cannot
        // interleave.
        synchronized (server)
        {
            server.remoteControl = null;
        }
        
    } 
}
