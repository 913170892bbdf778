package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * For watching locale changes.
 * Re-notifies the registered applications when the locale changes.
 */
class LocaleReceiver extends BroadcastReceiver {
    final AcmsManager manager;

    LocaleReceiver(AcmsManager pManager) {
        manager = pManager;
    }

    @Override
    public void onReceive (Context pContext, Intent pIntent) {
        if (pIntent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
            try {
                manager.updateApplications();
            } catch (AcmsException e) {
                manager.logger.severe("Could not update applications following locale change");
            }
        }
    }
}
