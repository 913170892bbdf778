package unnamed;

/**
 * Receives the events of the DHCP server.
 */
public interface PeerListener {
    void onStart();

    void onEvent(int error);

    void onMessage(String name, int state, String address);

    void onPeerAdded(Peer peer);

    void onPeerRemoved(Peer peer);
}
