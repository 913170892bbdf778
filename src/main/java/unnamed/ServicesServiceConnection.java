/*
 * Keeps the services screen's rows in step with the bound service. On connect it discards the old
 * rows and builds one ServiceItemView per ManagedService from the binder's client set; on
 * disconnect it only discards them. Both paths clear the activity's services first.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velnenor.drabefen.vncserver.activity.VncServerServicesActivity;

import java.util.Iterator;

public class ServicesServiceConnection implements ServiceConnection {
    private ServicesServiceConnection(VncServerServicesActivity vncServerServicesActivity) {
        activity = vncServerServicesActivity;
    }

    /**
     * The token argument is not kept.
     */
    public ServicesServiceConnection(VncServerServicesActivity vncServerServicesActivity, ServicesConnectionToken connectiontoken) {
        this(vncServerServicesActivity);
    }

    final VncServerServicesActivity activity;

    @Override
    public void onServiceConnected(final ComponentName componentname, final IBinder iBinder) {
        VncServerServicesActivity.setServices(activity, null);
        // Every child must be a ServiceItemView. Each one is unregistered before removal so that
        // old rows stop listening to their services.
        for (int i = 0; i < VncServerServicesActivity.getServicesLayout(activity).getChildCount(); i++) {
            final ServiceItemView child = (ServiceItemView) VncServerServicesActivity.getServicesLayout(activity).getChildAt(i);
            child.unregister();
        }
        VncServerServicesActivity.getServicesLayout(activity).removeAllViews();
        // The binder is cast straight to ClientSetProvider, so the bound service must hand back
        // such an object.
        final ClientSetProvider clientSetProvider = (ClientSetProvider)iBinder;
        VncServerServicesActivity.setServices(activity, clientSetProvider.getClients());
        Iterator<ManagedService> iter = VncServerServicesActivity.getServices(activity).iterator(); 
        while( iter.hasNext()) {
            ManagedService service = (ManagedService)iter.next();
            // The activity serves as both the owner and the Context of each row.
            VncServerServicesActivity.getServicesLayout(activity).addView(new ServiceItemView(activity, activity, service));
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName componentname) {
        VncServerServicesActivity.setServices(activity, null);
        for (int i = 0; i < VncServerServicesActivity.getServicesLayout(activity).getChildCount(); i++) {
            final ServiceItemView child = (ServiceItemView) VncServerServicesActivity.getServicesLayout(activity).getChildAt(i);
            child.unregister();
        }
        VncServerServicesActivity.getServicesLayout(activity).removeAllViews();
    }
}
