package unnamed;

import android.graphics.Point;

/**
 * Receives what the remote end sends to an {@link EventSink}.
 */
public interface EventSinkListener extends ServerListener {
    void onStart();

    void onPoint(EventSink sink, int x, int y);

    void onFill(EventSink sink, int x, int y, int width, int height);

    void onImage(EventSink sink, int first, int second, int third, byte[] data);

    void onData(EventSink sink, int code, byte[] data);

    void onRemove(EventSink sink, int first, int second);

    void onCursor(EventSink sink, int code, Point point);
}
