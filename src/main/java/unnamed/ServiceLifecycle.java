package unnamed;

/**
 * A part of the session that runs while the remote control service is connected.
 */
interface ServiceLifecycle {

    void start(RemoteControlClient client);

    void stop();
}
