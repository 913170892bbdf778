/*
 * Callbacks for a client request: status codes and received tile data.
 */
package unnamed;

public interface ClientListener {

    void onStatus(ClientRequest id, int status);

    void onData(ClientRequest id, byte[] imageTileData);
}
