/*
 * Reports fixed service settings through ServiceInfo: version bounds, a name string and an enabled
 * flag that is always true. Its dispatching behaviour comes from AsyncStatusDispatcher.
 */
package unnamed;

import android.os.Build;

import java.util.logging.Logger;

public class ServerSettings extends AsyncStatusDispatcher implements ServiceInfo {

    private static final Logger log = Logger.getLogger( "com.lantarex.sample.rtpsupport" );

    @Override
    public Integer getMinVersion() {
        if( Build.VERSION.SDK_INT > 15 ) {
            return 0x154;
        }
        return 0x154;
    }

    @Override
    public Integer getMaxVersion() {
        return 4800;
    }

    @Override
    public String getName() {
        return "99,98,0";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
