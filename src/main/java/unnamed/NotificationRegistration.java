/*
 * Serves one host package's notification binder calls. Each call goes to the controller reached
 * through hub.getHost().getController(), passing the stored package name where needed. It pushes
 * configuration and enabled changes to the package's listener. It reports its end to the hub
 * through onNotificationBinderDied: with true when the binder dies or a callback fails, and with
 * false on unregister.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.drabefen.android.commonapi.INotificationListener;
import com.drabefen.android.commonapi.INotificationManager$Stub;

import java.util.List;

/**
 * Internal utility class to handle a single host application's registration and state.
 */
class NotificationRegistration extends INotificationManager$Stub implements IBinder.DeathRecipient {

    private final String packageName;
    private final CommonApiService hub;
    private final INotificationListener listener;

    NotificationRegistration(CommonApiService hub, String packageName, INotificationListener listener) {
        this.hub = hub;
        this.packageName = packageName;
        this.listener = listener;
    }

    void notifyConfigurationChanged(NotificationCapabilities capabilities) {
        // A registration may have no listener, in which case change notices are dropped.
        if (listener != null) {
            try {
                listener.onNotificationConfigurationChanged(ParcelUtils.toBundle(capabilities));
            } catch (RemoteException e) {
                // A failed remote call is treated as the listener's process being gone, so the
                // registration is torn down as if the binder had died.
                binderDied();
            }
        }
    }

    void notifyEnabledChanged(boolean enabled) {
        if (listener != null) {
            try {
                listener.onNotificationEnabledChanged(enabled);
            } catch (RemoteException e) {
                binderDied();
            }
        }
    }

    @Override
    public void binderDied() {
        hub.onNotificationBinderDied(packageName, true);
    }

    @Override
    public boolean cancelNotification(int uniqueId) {
        // Answers with the controller's isRegistered check for this package and id.
        return hub.getHost().getController().isRegistered(packageName, uniqueId);
    }

    @Override
    public Bundle getNotificationConfiguration() {
        return ParcelUtils.toBundle(hub.getHost().getController().getMicrophoneState());
    }

    @Override
    public boolean getNotificationEnabled() {
        return hub.getHost().getController().isMicrophoneActive();
    }

    @Override
    public int sendClientNotification(
            String text, String iconType, Uri iconUri, List infoItems) {
        return hub.getHost().getController().requestSession(
                packageName, text, iconType, iconUri, infoItems);
    }

    @Override
    public int sendVncNotification() {
        // Makes the same controller request as sendClientNotification, with every content argument
        // null.
        return hub.getHost().getController().requestSession(
                packageName, null, null, null, null);
    }

    @Override
    public void setNotificationSupported(boolean supported) {
        hub.getHost().getController().setServiceAvailable(packageName, supported);
    }

    @Override
    public void unregister() {
        hub.onNotificationBinderDied(packageName, false);
    }
}
