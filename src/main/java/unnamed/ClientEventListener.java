/*
 * Callbacks a client session raises for its lifecycle, incoming data, warnings and failures. Every
 * method receives the ClientSession that raised it, so one listener can serve several sessions.
 * onFailure carries both an integer code and the causing exception.
 */
package unnamed;

public interface ClientEventListener {
    public void onOpen(ClientSession con);
    public void onText(ClientSession agent, String value);
    public void onKeyed(ClientSession con, byte[] serviceId, byte[] value);
    public void onBytes(ClientSession conn, byte[] id);
    public void onWarning(ClientSession endpoint, String warning);
    public void onFailure(ClientSession handle, int code, Exception cause);
    public void onCode(ClientSession caller, int emule);
    public void onClose(ClientSession connection);
    public void onPair(ClientSession v, String key, String info);
    public void onFlags(ClientSession app, boolean force, boolean rel);
    public void onIdle(ClientSession channel);
}
