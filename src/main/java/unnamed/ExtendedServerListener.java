/*
 * Server listener that also receives a command code per request.
 */
package unnamed;

public interface ExtendedServerListener extends ServerListener {
    void onRequest(ServerRequest id, int command);
}
