/*
 * Callbacks from the server connection. isAllowed is the only method that returns a value, a
 * boolean verdict for a host and uid. onRequest and onSession hand over RemoteSession objects for
 * the caller to drive.
 */
package unnamed;

public interface ServerListener2 {
    public void onStart();
    public void onMessage(String addr);
    public void onPair(String p, String info);
    public boolean isAllowed(String host, String uid, boolean noIcons);
    public void onEvent(String param, int e);
    public void onNotify(String addr, int code, String type);
    public void onRequest(String key, int flow, RemoteSession conn);
    public void onError(int need);
    public void onAuth(int port, String addr, String info);
    public void onSession(int port, RemoteSession conn);
    public void onData(int war, int request, byte[] note);
    public void onClientConnected(int notify, ConnectionState profile);
    public void onResize(int number);
    public void onFile(int para, String key, String path);
    public void onClose(int user);
    public void onRelease(int conn);

}
