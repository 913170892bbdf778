/*
 * Describes an installed application's profile: enabled and valid flags, package details, running
 * state, icon bytes and a Document.
 */
package unnamed;

import android.content.pm.PackageInfo;

public interface AppProfile {

    public boolean isEnabled();
    public boolean isValid();
    
    public PackageInfo getPackageInfo();
    
    public boolean isInstalled();
    public String getVersion();
    public String getPackageName();
    public boolean isRunning();
    
    public byte[] getIconBytes();
    
    public Document getProfile();
}
