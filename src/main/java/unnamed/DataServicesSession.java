package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.drabefen.android.commonapi.IDataServicesListener;
import com.drabefen.android.commonapi.IDataServicesManager;

import java.util.LinkedList;
import java.util.List;

/**
 * Wrapper for a client implementation of the IDataServices interface binder.
 */
class DataServicesSession extends IDataServicesManager.Stub implements IBinder.DeathRecipient{

    /** Service handler */
    private final CommonApiService manager;

    /** Client identifier */
    private final String clientId;

    /** Listener interface */
    private final IDataServicesListener listener;

    /**
     * Create a new wrapper instance
     * @param manager Interface to get and clear information stored for the client
     * @param clientId Client identifier used by the CommonAPI logic
     * @param listener Callback interface to notify the client of changes in the state of the CommonAPI-service
     *                 and result for requests invoked via this interface
     */
    DataServicesSession(CommonApiService manager,
                               String clientId, IDataServicesListener listener) {
        // The manager is used to reach the controller and to drop this session when the client
        // detaches or dies.
        this.manager = manager;
        this.clientId = clientId;
        this.listener = listener;
    }

    /**
     * Translate a list of application service items into a list of bundles representing the items.
     * @param list List of application service items
     * @return List of bundle objects
     */
    private List toBundleList(List list) {
        // Always returns a list, never null, so the listener gets an empty list when the input
        // list is null.
        List bundleList = new LinkedList();
        if (list != null) {
            // Convert all non-null items in the list
            for (ServiceDescriptor item : (List<ServiceDescriptor>)list) {
                // Null items and items that ParcelUtils cannot convert are skipped. For example,
                // three descriptors with one null give two bundles.
                if (item != null) {
                    Bundle bundle = ParcelUtils.toBundle(item);
                    if (bundle != null) {
                        bundleList.add(bundle);
                    }
                }
            }
        }
        return bundleList;
    }

    /**
     * Notify the client on the result of a subscription request.
     * @param serviceId    Service identifier
     * @param objectId     Data object identifier
     * @param enabled     Result of the request
     * @param minor       First value passed on to the listener
     * @param major       Second value passed on to the listener
     */
    void notifySubscribeResponse(int serviceId, int objectId, boolean enabled, int minor, int major) {
        // A session created without a listener still serves requests but receives no callbacks.
        if (listener != null) {
            try {
                listener.onSubscribeResponse(serviceId, objectId, enabled, minor, major);
            } catch (RemoteException e) {
                // A failed callback is treated like the client's process dying, so the same
                // cleanup as a death notification runs.
                binderDied();
            }
        }
    }

    /**
     * Notify the client of the result of a data object request.
     * @param serviceId Service identifier
     * @param objectId Data object identifier
     * @param success    Result of request
     * @param data Bundle containing on the current value of the object
     */
    void notifyGetDataObjectResponse(int serviceId, int objectId, boolean success, Bundle data) {
        if (listener != null) {
            try {
                listener.onGetDataObjectResponse(serviceId, objectId, success, data);
            } catch (RemoteException e) {
                binderDied();
            }
        }
    }

    /**
     * Notify the client on register result
     * @param serviceId Service identifier
     * @param enabled    Result of the registration
     */
    void notifyRegisterResponse(int serviceId, boolean enabled) {
        if (listener != null) {
            try {
                listener.onRegisterForService(serviceId, enabled);
            } catch (RemoteException e) {
                binderDied();
            }
        }
    }

    /**
     * Notify client on updates in list of available services
     * @param services    list of available services
     */
    void notifyAvailableServicesChanged(List services) {
        if (listener != null) {
            try {
                // The list is converted on every call, so each client gets its own bundles.
                listener.onAvailableServicesChanged(toBundleList(services));
            } catch (RemoteException e) {
                binderDied();
            }
        }
    }

    /**
     * Runs both when the binder death is reported and when a callback throws RemoteException, so
     * it can run more than once for one client.
     */
    @Override
    public void binderDied() {
        // Client have died due to crash or compulsory halt
                manager.onDataServicesBinderDied(clientId, true);
        // Unregister from all available services
        List<ServiceDescriptor> services = manager.getHost().getController().copyAvailableServices();
        // The registry is told first, with true marking an abnormal end, and then each service in
        // a snapshot of the available list is unregistered. The snapshot keeps changes to the
        // controller's list from affecting this loop.
        for (ServiceDescriptor item : services) {
            unregisterFromService(item.serviceId);
        }
    }

    @Override
    public List getAvailableServices() {
        List services = manager.getHost().getController().copyAvailableServices();
        return toBundleList(services);
    }

    @Override
    public void getObject(int serviceId, int objectId) {
        // A false result means no client is attached or the session is inactive. In that case the
        // failure is reported right away through the listener; otherwise the response arrives
        // later from the client.
        if (!manager.getHost().getController().sendUnsubscribeObject(clientId, serviceId, objectId)) {
            notifyGetDataObjectResponse(serviceId, objectId, false, null);
        }
    }

    @Override
    public void registerToService(int serviceId, int minor, int major) {
        // On refusal the client is told at once that registration failed. No later response
        // follows.
        if (!manager.getHost().getController().sendRegister(clientId, serviceId, minor, major)) {
            notifyRegisterResponse(serviceId, false);
        }
    }

    @Override
    public void setObject(int serviceId, int objectId, Bundle data) {
        // No result is reported, so a write is silently dropped when no client is attached or the
        // session is inactive.
        manager.getHost().getController().sendDataObject(clientId, serviceId, objectId, data);
    }

    @Override
    public void subscribeObject(int serviceId, int objectId) {
        if (!manager.getHost().getController().sendSubscribe(clientId, serviceId, objectId)) {
            // On refusal the subscription is reported as failed, with both trailing values set to
            // zero.
            notifySubscribeResponse(serviceId, objectId, false, 0, 0);
        }
    }

    /**
     * false marks a voluntary detach, unlike the true passed from binderDied.
     */
    @Override
    public void unregister() {
        // Deattach
        manager.onDataServicesBinderDied(clientId, false);
    }

    @Override
    public void unregisterFromService(int serviceId) {
        manager.getHost().getController().sendUnregister(clientId, serviceId);
    }

    @Override
    public void unsubscribeObject(int serviceId, int objectId) {
        // Dropped without notice when no client is attached or the session is inactive.
        manager.getHost().getController().sendUnsubscribe(clientId, serviceId, objectId);
    }
}
