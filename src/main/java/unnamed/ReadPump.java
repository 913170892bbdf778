package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.logging.Logger;

/**
 * Reads the stream into a fixed pool of four 16384-byte buffers. When all four are pending,
 * reading waits until a buffer is recycled.
 */
class ReadPump extends DataPump {

  private InputStream input;
  private LinkedList freeBuffers;

  
  private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");
  
  public ReadPump(ServerThread parent, InputStream stream) {
    super(parent);
    this.input = stream;
    freeBuffers = new LinkedList();
    for (int i = 0; i < 4; i++) {
      ByteBuffer buf = ByteBuffer.allocate(16384);
      recycleBuffer(buf);
    }
    this.setName("ReadPump");
  }

  private synchronized ByteBuffer takeBuffer() {
    ByteBuffer buf = null;
    // Returns null only once the pump has stopped running.
    while ((buf == null) && isRunning()) {
      buf = (ByteBuffer) freeBuffers.pollFirst();
      if (buf == null) {
        try {
          wait();
        } catch (InterruptedException ex) {
          // Check the running state again
        }
      }
    }
    return buf;
  }

  synchronized void recycleBuffer(ByteBuffer buf) {
    buf.clear();
    freeBuffers.add(buf);
    notifyAll();
  }

  @Override
  void pumpData() {
    try {
      try {
        while (isRunning()) {
          ByteBuffer buf = takeBuffer();

          // If we didn't get a buffer then we must be stopping
          if (buf == null)
            break;

          byte arr[] = buf.array();
          // With a non-blocking or buggy stream a read can return 0, so the buffer goes straight
          // back to the pool.
          int rc = input.read(arr);
          if (rc < 0) {
            logger.info("ReadPump: connection closed " + rc);
            owner.recordError(new ProtocolException2(20));
            owner.notifyStop();
            break;
          } else if (rc == 0) {
            recycleBuffer(buf);
            continue;
          }
          // The buffer passes to the owner, which is expected to return it with recycleBuffer.
          buf.limit(rc);
          owner.pushBuffer(buf);
        }

      } catch (IOException e) {
        // IOExceptions are rethrown unchanged, so they are not wrapped below.
        throw e;
      } catch (Throwable th) {
        // Wrap unexpected errors from the bearer implementation
        // (such as NullPointerException) as a protocol error
        UndeclaredThrowableException utex = new UndeclaredThrowableException(th,
            "Throwable from bearer"); 
        ProtocolException2 pe = new ProtocolException2(102, utex);
        throw pe;
      }
    } catch (Throwable th) {
      // Checked exceptions are passed on without being declared
      throw sneakyThrow(th);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast is erased, so a checked exception leaves without being declared.
    throw (T) thrown;
  }

  @Override
  public void interrupt() {
    // Close the stream so that a blocked read returns.
    try {
      input.close();
    } catch (IOException e) {
      logger.severe("Caught IOException from read stream close: " + e.toString());
    } catch (Throwable e) {
      logger.severe("Caught Throwable from read stream close: " + e.toString());
    }
    // A blocked read stops only when the stream is closed, so closing comes before the thread
    // interrupt.
    super.interrupt();
  }
}
