package unnamed;

/**
 * Receives what a remote CDB service sends to its {@link RectUpdater}.
 */
public interface RectUpdateListener extends ClientListener {
    void onStart(RectUpdater updater);

    void onRowStart(RectUpdater updater, int code);

    void onRect(RectUpdater updater, int first, int second);

    void onFillRect(RectUpdater updater, int x, int y, int width, int height);

    void onImageRect(RectUpdater updater, int first, int second, byte[] data);

    void onRawRect(RectUpdater updater, int first, int second, byte[] data);

    void onRowEnd(RectUpdater updater, int code);
}
