package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler for the synchronization of CommonAPI requests.
 */
public class CommonApiController {
    /** Logger. */
    private static final Logger logger = Logger.getLogger("com.lantarex.drabefen.android.commonapi");

    /** Connection to remote client for DrabeFen session */
    private ClientCallback client = null;

    /** Flag indicating if the DrabeFen session have been activated */
    private boolean sessionActive = false;

    /** Current audio streaming state */
    private MediaCapabilities connectionState = MediaCapabilities.EMPTY;

    /** Current subscription level */
    private int subscriptionLevel = 0;

    /** List of available services */
    private final LinkedList availableServices = new LinkedList();

    /** Client device information */
    private ClientInfo deviceInfo = null;

    /** Current drive mode state */
    private boolean driveMode = false;

    /** Current night mode state */
    private boolean nightMode = false;

    /** Current microhone state */
    private boolean microphoneOn = false;

    /** Current microphone availability - session level */
    private boolean microphoneAllowed = false;

    /** List of clients with open microphone state */
    private final LinkedList openMicrophoneClients = new LinkedList();

    /** List of client with microphone access */
    private final LinkedList microphoneClients = new LinkedList();

    /** Current display configuration */
    private FramebufferInfo displayConfiguration = null;

    /** Pixel format in use */
    private PixelFormat2 pixelFormat = null;

    /** Current event setup */
    private InputCapabilities eventConfiguration = null;

    /** Current event mappings */
    private SparseIntArray eventMappings = new SparseIntArray();

    /** Current microphone state */
    private NotificationCapabilities microphoneState = null;

    /** Checksum for data item transactions. */
    private int checksum = 0;

    /** Service host interface for this client */
    private final ServiceHost hub;

    /**
     * Create a new controller tied to a specific client
     * @param hub Host for the handler
     */
    CommonApiController(ServiceHost hub) {
        // The hub supplies the registry of client sessions, the session store and the Android
        // context.
        this.hub = hub;
    }

    /**
     * Create a copy of a sparse integer array
     * @param msg Current sparse array
     * @return A copy of the array
     */
    private SparseIntArray copySparseIntArray(SparseIntArray msg) {
        // Returns null only for null input. Otherwise the copy is independent, so callers can read
        // it outside the lock.
        SparseIntArray result = null;
        if (msg == null) {
            result = null;
        } else {
            // Create copy
            result = new SparseIntArray(msg.size());
            for (int i = 0; i < msg.size(); i++) {
                // append is valid because keys are taken in the source's ascending order.
                result.append(msg.keyAt(i), msg.valueAt(i));
            }
        }
        return result;
    }

    /**
     * Type safe check for microphone state activation
     * @param state    Microphone state to check
     * @return True if the microphone is in use or false if not available/inactive
     */
    private boolean isMicrophoneStateActive(NotificationCapabilities state) {
        // A null state counts as inactive.
        return state == null ? false : state.notificationSupported;
    }

    /**
     * Access the registry controlling the CommonAPI client stubs connected to this hub
     * @return This hub's registry for connected CommonAPI services
     */
    private CommonApiService getRegistry() {
        return hub.getCommonApiService();
    }

    /**
     * Access the session handler for this hub
     * @return The storage for this session's context
     */
    private AcmsClient getClientStore() {
        return hub.getSession();
    }

    /**
     * Initialize all cached session values
     */
    private void reset() {
        // Each setter notifies clients only when its value changes, so a reset notifies only the
        // values that were set. Available services are cleared first.
        clearAvailableServices();
        setConnectionState(null);
        setDeviceInfo(null);
        setDriveMode(false);
        setNightMode(false);
        setMicrophoneFlags(false, false);
        setDisplayConfiguration(null);
        setPixelFormat(null);
        setEventConfiguration(null);
        clearEventMappings();
        setMicrophoneState(null);
    }

    /**
     * Clear cached list of available services and notify clients if needed
     */
    private void clearAvailableServices() {
        List itemList = null;
        // The early return skips notification when nothing was cached. The snapshot is taken under
        // the lock, and clients are notified outside it so that callbacks do not hold the
        // controller lock.
        synchronized(this) {
            if (availableServices.isEmpty()) {
                return;
            }
            // Remove list of available services
            availableServices.clear();
            // Create copy of the thread-safe container content
            itemList = copyAvailableServices();
        }

        // Set list and notify clients
        Collection<DataServicesSession> wrappers = getRegistry()
                .getDataServicesManagers();
        for (DataServicesSession item : wrappers) {
            // The list passed here is always empty, because it is copied after the clear.
            item.notifyAvailableServicesChanged(itemList);
        }
    }

    /**
     * Remove cached list of event mappings and notify clients if needed
     */
    private void clearEventMappings() {
        // Map will be cleared
        SparseIntArray oldlist = null;
        // The old keys are snapshotted before clearing, so removal notices can be sent outside the
        // lock.
        synchronized(this) {
            // Remove list of event mappings
            oldlist = copySparseIntArray(eventMappings);
            eventMappings.clear();
        }
        // Notify the clients on the changes
        Collection<EventMappingSession> wrappers =
                getRegistry().getEventMappingManagers();
        // Every client gets one removal notice per mapping that existed. For example, three
        // mappings and two clients give six callbacks.
        if (!wrappers.isEmpty()) {
            for (EventMappingSession item : wrappers) {
                // Notify about removed items
                for (int i = 0; i < oldlist.size(); i++) {
                    item.notifyEventMappingChanged(oldlist.keyAt(i), 0, true);
                }
            }
        }
    }

    /**
     * Open a request to show content for a specified service category
     * @param uuid    Item identifier
     * @param label    User readable label for the item
     * @param category    Category for the item
     * @param icon    Fully qualified locally accessible URI to an image associated with the item
     * @param actions Available actions defined for the item
     * @return Session identifier
     */
    int requestSession(String uuid, String label, String category, Uri icon, List actions) {
        ClientCallback session = getClient();
        // Returns 0 when no client is attached. actions must not be null, because its size is read
        // first.
        if (session == null) {
            return 0;
        }
        // List of request objects
        ArrayList reflist = new ArrayList(actions.size());
        for (Bundle item : (List<Bundle>)actions) {
            reflist.add(ActionInfo.fromBundle(item));
        }
        // Invoke
        return session.insertItem(uuid, label, category, icon, reflist);
    }

    /**
     * Find the next data item to exchange with the client
     * @param lastId Last data object exchanged
     * @param data Data from last transfer request
     * @return Next data object to transfer or null if all known and compulsory objects where exchanged
     * @throws ApiException If the next item should have generated a response but do not.
     */
    Uuid nextState(Uuid lastId, byte[] data) throws ApiException {
        Uuid nextId = null;
        // Find next data object id to query for
        if (lastId.getPrefix() == UuidConstants.ID_285.getPrefix()) {
            nextId = UuidConstants.ID_8;
        } else if (lastId.getPrefix() == UuidConstants.ID_8.getPrefix()) {
            if (data == null) {
                // Client does not support the extension so we are done
                return UuidConstants.ID_9;
            } else {
                nextId = UuidConstants.ID_17;
            }
        } else if (lastId.getPrefix() == UuidConstants.ID_9.getPrefix()) {
            nextId = UuidConstants.ID_17;
        } else if (lastId.getPrefix() == UuidConstants.ID_17.getPrefix()) {
            if (data == null) {
                // Client does not support the extension so we are done
                return UuidConstants.ID_19;
            } else {
                nextId = UuidConstants.ID_334;
            }
        } else if (lastId.getPrefix() == UuidConstants.ID_19.getPrefix()) {
            nextId = UuidConstants.ID_334;
        } else if (lastId.getPrefix() == UuidConstants.ID_334.getPrefix()) {
            // We are done
            nextId = null;
        } else {
            // Fall back to initial state
            return UuidConstants.ID_285;
        }

        // Update the checksum
        if (data == null) {
            // Missing response data
            throw new ApiException(8);
        }
        // Bytes are summed as signed values, so each adds a value from -128 to 127. For example,
        // {1, -1, 5} adds 5. The int sum wraps on overflow.
        for (int i = 0; i < data.length; i++) {
            this.checksum += data[i];
        }
        return nextId;
    }

    /**
     * Find the client to interact with for the DrabeFen session
     * @return Reference to the remote client session
     */
    ClientCallback getClient() {
        return this.client;
    }

    /**
     * Change the subscription level
     *
     * @param level New subscription level
     */
    public void setSubscriptionLevel(int level) {
        synchronized(this) {
            // Clients are notified only when the level actually changes, and outside the lock.
            if (subscriptionLevel == level) {
                return;
            }
            subscriptionLevel = level;
        }
        // Notify client
        Collection<ConnectionManagerStub> wrappers = getRegistry()
                .getConnectionManagers();
        for (ConnectionManagerStub item : wrappers) {
            item.notifyRemoteDisplayChanged(level);
        }
    }

    /**
     * Update the list of cached event mappings
     * @param remoteId Remote event identifier
     * @param esValue Local event identifier
     * @param erase    True is the remote id have been unmapped, false otherwise
     */
    public void updateEventMapping(int remoteId, int esValue, boolean erase) {
        // Change state and notify clients if needed
        boolean update = false;
        synchronized(this) {
            // A negative index means the key is absent. An erase of an absent key, or a put of an
            // unchanged value, notifies nobody.
            int index = eventMappings.indexOfKey(remoteId);
            if (erase) {
                if (index >= 0) {
                    // Change state
                    eventMappings.removeAt(index);
                    // Notify
                    update = true;
                }
            } else if (index < 0 || esValue != eventMappings.valueAt(index)) {
                eventMappings.put(remoteId, esValue);
                // Notify
                update = true;
            }
        }
        if (update) {
            Collection<EventMappingSession> wrappers = getRegistry()
                    .getEventMappingManagers();
            for (EventMappingSession item : wrappers) {
                // Clients get the same remoteId, esValue and erase that were applied under the
                // lock.
                item.notifyEventMappingChanged(remoteId, esValue, erase);
            }
        }
    }

    /**
     * Send a key selection event to the client
     * @param appId App identifier
     */
    public void sendKeyEvent(AppProfile appId) {
        ClientCallback controller = getClient();
        if (controller != null) {
            controller.unregisterListener(appId);
        }
    }

    /**
     * Change audio streaming status for the active session
     * @param state New session state
     */
    public void setConnectionState(MediaCapabilities state) {
        synchronized(this) {
            // equalsSafe compares with nulls allowed, so setting null twice notifies only once.
            if (ParcelUtils.equalsSafe(connectionState, state)) {
                return;
            }

            // The value is stored as given, so reset() can store null here even though the field
            // starts as EMPTY.
            connectionState = state;
        }

        // Notify client
        Collection<ConnectionManagerStub> wrappers = getRegistry().getConnectionManagers();
        for (ConnectionManagerStub item : wrappers) {
            item.notifyAudioChanged(state);
        }
    }

    /**
     * Change session background service information
     * @param info New session information
     */
    public void setDeviceInfo(ClientInfo info) {
        synchronized(this) {
            // Clients are notified only on change. A null value means the session has ended.
            if (ParcelUtils.equalsSafe(deviceInfo, info)) {
                return;
            }

            deviceInfo = info;
        }

        // Notify client
        Collection<DeviceInfoSession> wrappers =
                getRegistry().getDeviceInfoManagers();
        for (DeviceInfoSession item : wrappers) {
            item.notifyDeviceInfoChanged(info);
        }
    }

    /**
     * Change active pixel format
     * @param format New pixel format
     */
    public void setPixelFormat(PixelFormat2 format) {
        synchronized(this) {
            // Clients are notified only on change, and outside the lock.
            if (ParcelUtils.equalsSafe(pixelFormat, format)) {
                return;
            }
            pixelFormat = format;
        }
        // Notify
        Collection<DisplaySession> wrappers = getRegistry().getDisplayManagers();
        for (DisplaySession item : wrappers) {
            item.notifyPixelFormatChanged(format);
        }
    }

    /**
     * Change display configuration
     * @param info    New configuration
     */
    public void setDisplayConfiguration(FramebufferInfo info) {
        synchronized(this) {
            // Clients are notified only on change, and outside the lock.
            if (ParcelUtils.equalsSafe(displayConfiguration, info)) {
                return;
            }
            displayConfiguration = info;
        }
        // Notify
        Collection<DisplaySession> wrappers = getRegistry().getDisplayManagers();
        for (DisplaySession item : wrappers) {
            item.notifyDisplayConfigurationChanged(info);
        }
    }

    /**
     * Change the event configuration
     * @param event New event configuration
     */
    public void setEventConfiguration(InputCapabilities event) {
        synchronized(this) {
            // Clients are notified only on change, and outside the lock.
            if (ParcelUtils.equalsSafe(eventConfiguration, event)) {
                return;
            }
            eventConfiguration = event;
        }

        // Notify
        Collection<EventMappingSession> wrappers =
                getRegistry().getEventMappingManagers();
        for (EventMappingSession item : wrappers) {
            item.notifyEventConfigurationChanged(event);
        }
    }

    /**
     * Notify microphone status item of a change
     * @param microphone New microphone state value or null if not available
     */
    public void setMicrophoneState(NotificationCapabilities microphone) {
        boolean notify = false;
        // Computed before the lock because it depends only on the argument.
        final boolean enabled = isMicrophoneStateActive(microphone);// New state
        synchronized(this) {
            // If no change occur we skip notification
            if (ParcelUtils.equalsSafe(microphoneState, microphone)) {
                return;
            }
            // The enabled state is reported only when active/inactive flips. The configuration
            // itself is reported on every change, even when the active flag stays the same.
            if (enabled != isMicrophoneStateActive(microphoneState)) {
                notify = true;
            }

            // Update
            microphoneState = microphone;
        }
        // Notify application level
        Collection<NotificationRegistration> wrappers = getRegistry().getNotificationManagers();
        for (NotificationRegistration item : wrappers) {
            if (notify) {
                item.notifyEnabledChanged(enabled);
            }
            item.notifyConfigurationChanged(microphone);
        }
    }

    /**
     * Ask the associated service runtime to launch a DrabeFen enable application
     * @param categoryId Application identifier
     * @throws ApiException If the application is not found anymore.
     */
    public void launchApp(String categoryId) throws ApiException {
        AcmsClient cache = getClientStore();
        // Only packages known to the session store can be launched. Any other id fails with code
        // 2, the same as when no activity is found.
        if (cache.findEntry(categoryId) != null) {
            Intent intent = new Intent("com.drabefen.android.app.LAUNCH");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // NEW_TASK is needed because the start comes from a service context rather than an
            // activity.
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION;
            intent.addFlags(flags);
            // Restricting the intent to the package keeps other apps from receiving it.
            intent.setPackage(categoryId);// Limit to the application package
            try {
                android.content.Context ctx = hub.getServiceConfig();
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                logger.log(Level.SEVERE, "Unable to launch " + categoryId + ": ", e);
                throw new ApiException(2);
            }
        } else {
            // Error
            throw new ApiException(2);
        }
    }
    /**
     * Provide data object from client to interface implementation for the client
     * @param categoryId Client identifier
     * @param serviceId Service identifier
     * @param objectId Identifier of the data object
     * @param props Value to deliver
     */
    void sendDataObject(String categoryId, int serviceId, int objectId, Bundle props) {
        ClientCallback controller = getClient();
        // Dropped silently when no client is attached or the session is inactive.
        if (controller != null && sessionActive) {
            controller.updateOptions(categoryId, serviceId, objectId, props);
        }
    }

    /**
     * Provide list of values from client to interface implementation for the consumer client
     * @param categoryId Client identifier
     * @param lowObjectId       First identifier
     * @param highObjectId       Second identifier
     * @param values    value items in the range to provide
     */
    void sendDataObjectList(String categoryId, int lowObjectId, int highObjectId, List values) {
        ClientCallback controller = getClient();
        if (controller != null) {
            controller.setItems(categoryId, lowObjectId, highObjectId, values);
        }
    }

    /**
     * Update service available state
     * @param categoryId Service category identifier
     * @param enabled New service available state
     */
    void setServiceAvailable(String categoryId, boolean enabled) {
        ClientCallback controller = getClient();
        if (controller != null) {
            controller.setFlag(categoryId, enabled);
        }
    }

    /**
     * Update service data objects supported
     * @param categoryId Service category identifier
     * @param limits Data object id limits
     */
    void setIndices(String categoryId, int[] limits) {
        ClientCallback controller = getClient();
        if (controller != null) {
            controller.setIndices(categoryId, limits);
        }
    }

    /**
     * Change remote display DrabeFen session status
     * @param value Flag indicating if the session is active
     */
    public void setSessionActive(boolean value) {
        synchronized(this) {
            // Repeated calls with the same value do nothing. Ending the session resets all cached
            // values before clients hear of the change, so their callbacks see the cleared state.
            if (sessionActive == value) {
                return;
            }
            sessionActive = value;
        }

        if (!value) {
            // Reset all data on session end
            reset();
        }

        // Notify client
        Collection<ConnectionManagerStub> wrappers = getRegistry().getConnectionManagers();
        for (ConnectionManagerStub item : wrappers) {
            item.notifySessionChanged(value);
        }
    }

    /**
     * Change the microphone state for the active session
     * @param isOn The current microphone state for the attached sink device, whether in user or policy control
     * @param notificationEnabled Notification enabled from client status in current DrabeFen parameters
     */
    public void setMicrophoneFlags(boolean isOn, boolean notificationEnabled) {
        // Reported as on if either flag is set. For example, isOn false with notificationEnabled
        // true still reports the microphone as on.
        boolean state = isOn || notificationEnabled;
        synchronized(this) {
            if (microphoneOn == state && microphoneAllowed == notificationEnabled) {
                return;
            }
            microphoneOn = state;
            microphoneAllowed = notificationEnabled;
            // Clear client level requests on session state updates!
            if (!microphoneOn) {
                openMicrophoneClients.clear();
                microphoneClients.clear();
            } else if (!microphoneAllowed) {
                // No microphone available for context clients
                microphoneClients.clear();
            }
        }

        // Notify client
        Collection<DeviceStatusSession> wrappers = getRegistry().getDeviceStatusManagers();
        for (DeviceStatusSession item : wrappers) {
            // The notification is sent on any change, even when only the allowed flag changed and
            // the reported on state did not.
            item.notifyMicrophoneStatusChanged(state);
        }
    }

    /**
     * Attach the CommonAPI handler to a client
     * @param controller Client callback object
     * @return True if attached or false if already attached
     */
    public synchronized boolean attachClient(ClientCallback controller) {
        boolean result = false;
        // Only the first attached client is kept. Later callers get false until detachClient
        // clears it.
        if (client == null) {
            client = controller;
            result = true;
        }
        return result;
    }

    /**
     * Verify if operation is supported by a client package or global settings
     *
     * @param appId        Client identifier to check
     * @param operation    Identifier of operation to check
     * @return True if the operation is supported, false if blocked
     */
    public boolean checkFeature(String appId, int operation) {
        boolean blocked = false;
        boolean result = false;
        if (appId == null) {
            // Call all
            Collection<ContextManagerStub> wrappers =
                    getRegistry().getContextManagers();
            // With no appId, every context manager is asked, and & keeps calling each one. With no
            // context managers the result is false.
            result = true;
            for (ContextManagerStub item : wrappers) {
                result = result & item.notifyAudioBlocked(operation);
                blocked = true;
            }

            // False if no wrapper was available
            blocked = blocked && result;
        } else {
            // Only this one
            ContextManagerStub controller = getRegistry().contextManagerFor(appId);
            if (controller != null) {
                // For an unknown appId the result is false.
                blocked = controller.notifyAudioBlocked(operation);
            }
        }
        return blocked;
    }

    /**
     * Handle the subscribe response (availability) for the client
     * @param appId App identifier the client is querying
     * @param serviceId Service identifier the client is querying
     * @param objectId Data object identifier the client is querying
     * @return True if the request was accepted and a response will be returned at a later time
     * or false if failed
     */
    boolean sendSubscribe(String appId, int serviceId, int objectId) {
        boolean result = false;
        ClientCallback controller = getClient();
        // true only means the request was forwarded. The outcome comes back later.
        if (controller != null && sessionActive) {
            controller.checkAccess(appId, serviceId, objectId);
            result = true;
        }
        return result;
    }

    /**
     * Forward a service registration request to the client
     * @param categoryId    Client identifier
     * @param minor    Service identifier
     * @param major    First version value
     * @param access    Second version value
     * @return True if the request was forwarded, false otherwise
     */
    boolean sendRegister(String categoryId, int minor, int major, int access) {
        boolean result = false;
        ClientCallback controller = getClient();
        // true only means the request was forwarded. The outcome comes back later.
        if (controller != null && sessionActive) {
            controller.setRegion(categoryId, minor, major, access);
            result = true;
        }
        return result;
    }

    /**
     * Verify if an area is allowed for the client or globally
     * @param appId Client identifier to check
     * @param operation    Identifier of operation to check
     * @param bounds    Area to check against
     * @return True if the operation is supported, otherwise false
     */
    public boolean checkAreaAllowed(String appId, int operation, Rect bounds) {
        boolean blocked = false;
        boolean result = false;
        if (appId == null) {
            // Call all
            Collection<ContextManagerStub> wrappers =
                    getRegistry().getContextManagers();
            // Same combining rule as checkFeature: all managers must agree, and with no managers
            // the result is false.
            result = true;
            for (ContextManagerStub item : wrappers) {
                result = result & item.notifyFramebufferBlocked(operation, bounds);
                blocked = true;
            }

            // False if no wrapper was available
            blocked = blocked && result;
        } else {
            // Only this one
            ContextManagerStub controller = getRegistry().contextManagerFor(appId);
            if (controller != null) {
                blocked = controller.notifyFramebufferBlocked(operation, bounds);
            }
        }
        return blocked;
    }

    /**
     * Update session microphone status
     * @param allowed Whether the application attempts to open the microhone for getting access to it
     * @param enabled Whether this application should be notified on remote microphone status changes
     * @return True if the client have access to the microphone, false if not available
     */
    boolean requestMicrophone(String appId, boolean allowed, boolean enabled) {
        ClientCallback controller = getClient();
        boolean result = false;
        if (controller != null && sessionActive) {
            boolean activeState = false;
            boolean enableState = false;
            synchronized(this) {
                // Client sets are compared before and after the update, so the client is contacted
                // only when the combined open or listen state flips.
                final boolean openState =
                        !openMicrophoneClients.isEmpty();
                final boolean notificationState = !microphoneClients.isEmpty();
                // Change the clients requests
                updateMicrophoneRequest(appId, allowed, enabled);
                // Evaluate activation
                activeState = !openMicrophoneClients.isEmpty();
                enableState = !microphoneClients.isEmpty();
                if (openState == activeState && notificationState == enableState) {
                    // Unchanged state
                    return true;
                }
            }

            // Update service state
            result = controller.evaluateState(activeState, enableState);
            // In case of error undo any state change in the client manager
            if (!result) {
                // On rejection this client's requests are dropped entirely, not restored to their
                // earlier values.
                updateMicrophoneRequest(appId, false, false);
            }
        }
        return result;
    }

    /**
     * Open the view of the session handler, if any
     */
    public void openSettings() {
        SessionHandler controller = hub.getServiceConfig().getSession();
        if (controller != null) {
            controller.open();
        }
    }

    /**
     * Send a pointer event to an application controlled by the client
     * @param appId Application identifier
     */
    public void sendPointerEvent(AppProfile appId) {
        ClientCallback controller = getClient();
        if (controller != null) {
            controller.detachListener(appId);
        }
    }

    /**
     * Ask the associated service runtime to terminate a DrabeFen enabled application
     * @param categoryId Application identifier
     * @throws ApiException If the application is not found anymore.
     */
    public void terminateApp(String categoryId) throws ApiException {
        AcmsClient cache = getClientStore();
        // Only packages known to the session store can be terminated. Any other id fails with code
        // 2.
        if (cache.findEntry(categoryId) != null) {
            // Define intent
            Intent intent = new Intent("com.drabefen.android.app.TERMINATE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
            intent.addFlags(flags);
            if (categoryId == null) {
                throw new ApiException(2);
            }
            intent.setPackage(categoryId);// Limit to the application package
            try {
                android.content.Context ctx = hub.getServiceConfig();
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                logger.log(Level.SEVERE, "Unable to terminate " + categoryId + ": ", e);
                throw new ApiException(2);
            }
        } else {
            // Error
            throw new ApiException(2);
        }
    }

    /**
     * Unregister the client from a service
     * @param clientId    Client identifier
     * @param objectId    Service identifier
     */
    void sendUnregister(String clientId, int objectId) {
        ClientCallback controller = getClient();
        if (controller != null) {
            controller.removeEntry(clientId, objectId);
        }
    }

    /**
     * Invalidate subscription for client
     * @param clientId    Client to remove subscriptions for
     * @param low        Service identifier
     * @param high        Data object identifier
     */
    void sendUnsubscribe(String clientId, int low, int high) {
        ClientCallback controller = getClient();
        // Dropped silently when no client is attached or the session is inactive.
        if (controller != null && sessionActive) {
            controller.removeRange(clientId, low, high);
        }
    }

    /**
     * Update local client microphone request state
     *
     * @param appId    Identifier of the client to change for
     * @param open        Whether the application requests open microphone to the remote source
     * @param listen    Whether the application requests notifications when remote source opens the microphone
     */
    void updateMicrophoneRequest(String appId, boolean open, boolean listen) {
        // Each list holds an appId at most once. Adding a present id or removing an absent one
        // does nothing.
        synchronized(this) {
            // Update open state
            if (open && !openMicrophoneClients.contains(appId)) {
                // Add application
                openMicrophoneClients.add(appId);
            } else if (!open && openMicrophoneClients.contains(appId)) {
                // Remove application
                openMicrophoneClients.remove(appId);
            }
            // Update notification state
            if (listen && !microphoneClients.contains(appId)) {
                // Add application
                microphoneClients.add(appId);
            } else if (!listen && microphoneClients.contains(appId)) {
                // Remove application
                microphoneClients.remove(appId);
            }
        }
    }

    /**
     * Change drive mode state
     * @param value New drive mode flag
     */
    public void setDriveMode(boolean value) {
        synchronized(this) {
            // Clients are notified only on change, and outside the lock.
            if (driveMode == value) {
                return;
            }
            driveMode = value;
        }

        // Notify client
        Collection<DeviceStatusSession> wrappers = getRegistry().getDeviceStatusManagers();
        for (DeviceStatusSession item : wrappers) {
            item.notifyDriveModeChanged(value);
        }
    }

    /**
     * Detach the CommonAPI handler from a client
     * @param controller Client callback object
     * @return True if detached or false if the client was not attached
     */
    public boolean detachClient(ClientCallback controller) {
        boolean result = false;
        synchronized(this) {
            // Only the attached client can detach itself. Any other object gets false and changes
            // nothing.
            if (client == controller) {
                client = null;
                result = true;
            }
        }
        if (result) {
            // Inform all clients of DrabeFen session end
            setSessionActive(false);
        }
        return result;
    }

    /**
     * Close the view of the session handler, if any
     */
    public void openHelp() {
        SessionHandler controller = hub.getServiceConfig().getSession();
        if (controller != null) {
            controller.close();
        }
    }

    /**
     * Send a key selection event to the client
     *
     * @param appId App identifier
     */
    public void sendTouchEvent(AppProfile appId) {
        ClientCallback controller = getClient();
        if (controller != null) {
            controller.releaseListener(appId);
        }
    }

    /**
     * Request head-unit to pause rendering for a DrabeFen enabled application
     *
     * @param categoryId Application identifier
     */
    public void requestPause(String categoryId) {
        ClientCallback controller = getClient();
        if (controller != null) {
            // 2 asks to pause rendering. requestStop passes 0 to stop.
            controller.updateCount(categoryId, 2);
        }
    }

    /**
     * Change night mode state
     * @param value New night mode flag
     */
    public void setNightMode(boolean value) {
        synchronized(this) {
            // Clients are notified only on change, and outside the lock.
            if (nightMode == value) {
                return;
            }
            nightMode = value;
        }

        // Notify client
        Collection<DeviceStatusSession> wrappers = getRegistry().getDeviceStatusManagers();
        for (DeviceStatusSession item : wrappers) {
            item.notifyNightModeChanged(value);
        }
    }
    /**
     * Test if there are subscriptions available for the service on this specific object
     * @param categoryId Client identifier of the service to query
     * @param objectId    Data object identifier
     * @return True if subscription exists, false if not
     */
    boolean isRegistered(String categoryId, int objectId) {
        ClientCallback controller = getClient();
        // Returns false while no client is attached.
        if (controller == null) {
            return false;
        }
        return controller.hasEntry(categoryId, objectId);
    }

    /**
     * Forward a data object request to the client
     * @param clientId    Client identifier
     * @param min    Service identifier
     * @param maj    Data object identifier
     * @return True if the request was forwarded, false otherwise
     */
    boolean sendUnsubscribeObject(String clientId, int min, int maj) {
        boolean result = false;
        ClientCallback controller = getClient();
        // true only means the request was forwarded. The outcome comes back later.
        if (controller != null && sessionActive) {
            controller.isValidRange(clientId, min, maj);
            result = true;
        }
        return result;
    }

    /**
     * Find list of available applications for DrabeFen to the source device
     * @return List of reflection objects
     */
    public List getServiceList() {
        // Use the client persistance layer to find a list of apps available
        return getClientStore().getApplications();
    }

    /**
     * Request head-unit to stop rendering for a DrabeFen enabled application
     *
     * @param categoryId Application identifier
     */
    public void requestStop(String categoryId) {
        ClientCallback controller = getClient();
        if (controller != null) {
            // 0 asks to stop rendering, unlike the 2 used by requestPause.
            controller.updateCount(categoryId, 0);
        }
    }

    /**
     * Renew the interest in context change operations
     * @param appId Client identifier whose interest level should be renewed
     */
    public void resetFeatures(String appId) {
        // A null appId notifies every context manager. An unknown appId does nothing.
        if (appId == null) {
            // Call all
            Collection<ContextManagerStub> wrappers = getRegistry().getContextManagers();
            for (ContextManagerStub item : wrappers) {
                item.notifyFramebufferUnblocked();// Notify all instances
            }
        } else {
            // Only this one
            ContextManagerStub controller = getRegistry().contextManagerFor(appId);
            if (controller != null) {
                controller.notifyFramebufferUnblocked();
            }
        }
    }

    /**
     * Find out if DrabeFen session is active or not
     * @return True if a DrabeFen session is active or false if not
     */
    boolean isSessionActive() {
        return sessionActive;
    }

    /**
     * Access current audio connection state
     * @return The current audio connection state or null if not available
     */
    MediaCapabilities getConnectionState() {
        return connectionState;
    }

    /**
     * Verify if operation is supported by a client package or global settings
     *
     * @param appId        Client identifier to check
     * @return True if the operation is supported, false if blocked
     */
    public boolean isFeatureActive(String appId) {
        boolean supported = false;
        boolean result = false;
        if (appId == null) {
            // Call all
            Collection<ContextManagerStub> wrappers = getRegistry().getContextManagers();
            result = true;
            for (ContextManagerStub item : wrappers) {
                result = result & item.notifyAudioUnblocked();
                supported = true;
            }
            // Filter all result
            result = result & supported;
        } else {
            // Only this one
            ContextManagerStub controller = getRegistry().contextManagerFor(appId);
            if (controller != null) {
                result = controller.notifyAudioUnblocked();
            }
        }
        return result;
    }

    /**
     * Access subscription level for this client
     * @return Subscription level or 0 if not set
     */
    int getSubscriptionLevel() {
        return subscriptionLevel;
    }

    /**
     * Create a list of the available remote service items active for the client
     * @return List of available remote service items
     */
    List copyAvailableServices() {
        // Returns a new list each time, so callers can iterate it while the cache changes.
        return new LinkedList(availableServices);
    }

    /**
     * Access latest information on the client running this session
     * @return The device information or null if not active
     */
    ClientInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Access current status of drive mode
     * @return Drive mode status
     */
    boolean isDriveMode() {
        return driveMode;
    }

    /**
     * Access current status of night mode
     * @return Night mode status
     */
    boolean isNightMode() {
        return nightMode;
    }

    /**
     * Access microphone status
     * @return Microphone status
     */
    boolean isMicrophoneOn() {
        return microphoneOn;
    }

    /**
     * Access the current display configuration
     * @return The display configuration or null if not set
     */
    FramebufferInfo getDisplayConfiguration() {
        return this.displayConfiguration;
    }

    /**
     * Access display native pixel format
     * @return Native pixel format
     */
    PixelFormat2 getPixelFormat() {
        return pixelFormat;
    }

    /**
     * Access current event configuration
     * @return Currently active event advertisements
     */
    InputCapabilities getEventConfiguration() {
        return eventConfiguration;
    }

    /**
     * Access a copy of the current event mappings
     * @return List of mappings
     */
    SparseIntArray getEventMappings() {
        // Returns a copy, so callers never see later updates or hold the live map.
        return copySparseIntArray(eventMappings);
    }

    /**
     * Check if the microphone state is active
     * @return True if the microphone is in use or false if not available/inactive
     */
    synchronized boolean isMicrophoneActive() {
        return isMicrophoneStateActive(microphoneState);
    }

    /**
     * Access microphone state or null if not available
     * @return Microphone state
     */
    NotificationCapabilities getMicrophoneState() {
        return microphoneState;
    }
}
