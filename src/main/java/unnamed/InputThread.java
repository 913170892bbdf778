/*
 * Runs an Android message loop on its own VncThread so other threads can post work to it through
 * getHandler. execute creates the Handler and records the Looper under this object's lock, then
 * wakes any thread waiting in getHandler before looping.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

class InputThread extends VncThread {
  private Looper looper;
  private Handler handler;

  InputThread(ServerThread serverThread) {
    super(serverThread);
    setName("InputThread");
  }

  @Override
  protected void execute() {
    Looper.prepare();
    synchronized (this) {
      handler = new Handler();
      looper = Looper.myLooper();
      notifyAll();
    }
    Looper.loop();
  }

  @Override
  public void quitLooper() {
    // Before execute has prepared the loop, looper is still null and this does nothing.
    if (looper != null) {
      looper.quit();
    }
  }

  /**
   * Blocks until execute has created the handler; an interrupt while waiting becomes
   * ProtocolException2(102).
   */
  synchronized Handler getHandler() throws ProtocolException2 {
    while (handler == null) {
      try {
        wait();
      } catch (InterruptedException ex) {
        ProtocolException2 pe = new ProtocolException2(102);
        throw pe;
      }
    }
    return handler;
  }
}
