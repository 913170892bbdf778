/*
 * Callback interface notified with each buffer of data received or sent.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface ByteBufferListener {
  void onDataReceived(ByteBuffer buffer);

  void onDataSent(ByteBuffer buffer);
}
