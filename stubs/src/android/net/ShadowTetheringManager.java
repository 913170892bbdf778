// Stand-in for the phone's tethering service, which Robolectric lacks (TetheringManager would wait for it
// forever): this machine tethers no interface.
package android.net;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TetheringManager.class, isInAndroidSdk = false)
public class ShadowTetheringManager {

    @Implementation
    protected String[] getTetheredIfaces() {
        return new String[0];
    }
}
