/*
 * Channel callbacks for a client session: a readiness result, then incoming byte data.
 */
package unnamed;

public interface DataCallback {
    public void onReady(ClientSession conn, Channel stream, boolean res);
    public void onData(ClientSession con, Channel chan, byte[] com, int i, int msg);
}
