/*
 * Shows one ManagedService as a row with its name, a connection status and button, and a
 * subscription status and button. The constructor inflates the layout, registers the row as a
 * listener on the service and runs refreshState. refreshState recomputes the three flags and posts
 * a ServiceItemUpdater to redraw them on the UI thread. A click starts, stops, subscribes or
 * unsubscribes depending on the current flags. Owners must call unregister before dropping a row,
 * as ServicesServiceConnection does.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.drabefen.server11.R;
import com.velnenor.drabefen.service.DrabeFenServerDebug;
import com.velnenor.drabefen.vncserver.activity.VncServerServicesActivity;

public class ServiceItemView extends LinearLayout implements View.OnClickListener, ServiceItemListener {

    final VncServerServicesActivity activity;
    final ManagedService service;
    final TextView nameView;
    final TextView connectionStatusView;
    final Button connectionButton;
    final TextView subscriptionStatusView;
    final Button subscriptionButton;

    /**
     * Snapshot flags written by refreshState and read by the click handler and ServiceItemUpdater;
     * each flag implies the one before it.
     */
    boolean available;
    boolean started;
    boolean subscribed;

    public ServiceItemView(VncServerServicesActivity activity, Context context, final ManagedService service) {
        super(context);

        this.activity = activity;
        this.service = service;

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.dev_sbp_service, this);

        nameView = (TextView) findViewById(R.id.service_name);
        nameView.setText(service.getName());

        connectionStatusView = (TextView) findViewById(R.id.service_connection_status);
        connectionButton = (Button) findViewById(R.id.service_connection_button);
        connectionButton.setOnClickListener(this);

        subscriptionStatusView = (TextView) findViewById(R.id.service_subscription_status);
        subscriptionButton = (Button) findViewById(R.id.service_subscription_button);
        subscriptionButton.setOnClickListener(this);

        service.addListener(this);
        refreshState();
    }

    /**
     * Chains the checks so started is false whenever available is false, and subscribed is false
     * whenever started is. For example, a service that reports subscribed but not started shows as
     * unsubscribed. All view changes go through runOnUiThread.
     */
    public void refreshState() {
        available = service.isAvailable();
        started = available && service.isStarted();
        subscribed = started && service.isSubscribed();
        activity.runOnUiThread(new ServiceItemUpdater(this));
    }

    /**
     * Removes the listener registered in the constructor.
     */
    public void unregister() {
        service.removeListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == connectionButton) {
            // Chooses the action from the cached flags, not from a fresh query of the service.
            if (!started) {
                try {
                    service.start();
                    // Disabling the button after a successful call blocks repeat clicks until a
                    // later refreshState redraws the row through ServiceItemUpdater. On
                    // ErrorCodeException the button stays enabled, and the failure is logged only
                    // when DBG is set.
                    connectionButton.setEnabled(false);
                } catch (ErrorCodeException e) {
                    if (DrabeFenServerDebug.DBG) {
                        VncServerServicesActivity.getLogger().warning("Failed to start service '" + service.getName() + "'");
                    }
                }
            } else {
                try {
                    service.stop();
                    connectionButton.setEnabled(false);
                } catch (ErrorCodeException e) {
                    if (DrabeFenServerDebug.DBG) {
                        VncServerServicesActivity.getLogger().warning("Failed to stop service '" + service.getName() + "'");
                    }
                }
            }
        } else if (v == subscriptionButton) {
            if (!subscribed) {
                try {
                    service.subscribe();
                    subscriptionButton.setEnabled(false);
                } catch (ErrorCodeException e) {
                    if (DrabeFenServerDebug.DBG) {
                        VncServerServicesActivity.getLogger().warning("Failed to subscribe to service '" + service.getName() + "'");
                    }
                }
            } else {
                try {
                    service.unsubscribe();
                    subscriptionButton.setEnabled(false);
                } catch (ErrorCodeException e) {
                    if (DrabeFenServerDebug.DBG) {
                        VncServerServicesActivity.getLogger().warning("Failed to cancel service '" + service.getName() + "'");
                    }
                }
            }
        }
    }
}
