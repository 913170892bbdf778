/*
 * Copies the available, started and subscribed flags of a ServiceItemView into its status texts
 * and buttons. ServiceItemView.refreshState posts it with runOnUiThread because views may be
 * changed only on the UI thread.
 */
package unnamed;

import com.velnenor.drabefen.server11.R;

class ServiceItemUpdater implements Runnable {
    final ServiceItemView item;

    ServiceItemUpdater(ServiceItemView item) {
        this.item = item;
    }

    @Override
    public void run() {
        // The connection controls are usable only while the service is available, and the
        // subscription controls only once it has started.
        item.connectionStatusView.setEnabled(item.available);
        item.connectionButton.setEnabled(item.available);
        if (item.started) {
            item.connectionStatusView.setText(R.string.app_services_status_started);
            item.connectionButton.setText(R.string.app_services_action_stop);
        } else {
            item.connectionStatusView.setText(R.string.app_services_status_stopped);
            item.connectionButton.setText(R.string.app_services_action_start);
        }
        item.subscriptionStatusView.setEnabled(item.started);
        item.subscriptionButton.setEnabled(item.started);
        if (item.subscribed) {
            item.subscriptionStatusView.setText(R.string.app_services_status_subscribed);
            item.subscriptionButton.setText(R.string.app_services_action_cancel);
        } else {
            item.subscriptionStatusView.setText(R.string.app_services_status_unsubscribed);
            item.subscriptionButton.setText(R.string.app_services_action_subscribe);
        }
    }
}
