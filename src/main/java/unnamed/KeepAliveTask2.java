/*
 * Timer task that writes zero payload bytes through the handshake's writer with a one-second
 * deadline. Write failures are ignored, so later runs keep going.
 */
package unnamed;

import android.os.SystemClock;

import java.io.IOException;
import java.util.TimerTask;

class KeepAliveTask2 extends TimerTask {
    final AapHandshake handshake;

    KeepAliveTask2(AapHandshake handshake) {
        this.handshake = handshake;
    }

    @Override
    public void run() {
        try {
            handshake.writer.write(new byte[0], 0, 0, SystemClock.uptimeMillis() + 1000);
        } catch (IOException ignored) {
        }
    }
}
