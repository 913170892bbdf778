/*
 * Specialises ActivityAppInfo for the DrabeFen entry. Construction is passed straight to the
 * parent, and only the description, component name, icon and metadata are overridden.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * DrabeFen entry with fixed description "NA", component name "DrabeFen" and no icon.
 */
public class DrabeFenActivityAppInfo extends ActivityAppInfo {
    public DrabeFenActivityAppInfo( int compatibility,
                          int vncServerId, ConnectionInfo server,
                          Context context, ActivityManager activityManager,
                          ActivityInfo activityInfo, PackageManager packageManager,
                          AppHost host ) {
        super( compatibility, vncServerId, server, context,
               activityManager, activityInfo, packageManager,
               host );
    }

    @Override
    public String getDescription() {
        return "NA";
    }

    @Override
    public String getComponentName() {
        return "DrabeFen";
    }

    @Override
    public AppConfig getMetadata() {
        // The description field of the metadata the parent returns is overwritten, so getMetadata
        // reports "NA" whatever the parent filled in.
        AppConfig metadata = super.getMetadata();
        metadata.description = getDescription();
        return metadata;
    }

    @Override
    public Drawable getIcon() {
        // Callers must cope with a null icon.
        return null;
    }
}
