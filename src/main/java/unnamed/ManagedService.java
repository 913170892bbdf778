package unnamed;

/**
 * A service of the client that the developer services screen can start, stop, subscribe to and
 * cancel; listeners are told when its state changes.
 */
public interface ManagedService {

    String getName();

    boolean isAvailable();

    boolean isStarted();

    boolean isSubscribed();

    void start() throws ErrorCodeException;

    void stop() throws ErrorCodeException;

    void subscribe() throws ErrorCodeException;

    void unsubscribe() throws ErrorCodeException;

    void addListener(ServiceItemListener listener);

    void removeListener(ServiceItemListener listener);
}
