/*
 * Per-request server callbacks for start, width/height size, and tile data.
 */
package unnamed;

public interface ServerListener {

    void onStart(ServerRequest id);

    void onSize(ServerRequest id, int width, int height);

    void onData(ServerRequest id, byte[] imageTileData);
}
