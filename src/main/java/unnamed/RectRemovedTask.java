/*
 * Deferred onSessionClosedExt call holding the session and four ints in their original order; run
 * on the dispatcher's handler thread, it does nothing when the listener is null.
 */
package unnamed;

class RectRemovedTask implements Runnable {
    final AsyncStatusDispatcher owner;
    final RtpSession app;
    final int value1;
    final int value2;
    final int value3;
    final int value4;

    RectRemovedTask(AsyncStatusDispatcher nc, RtpSession apppkg, int a, int b,
            int x, int y) {
        super();
        owner = nc;
        app = apppkg;
        value1 = a;
        value2 = b;
        value3 = x;
        value4 = y;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onSessionClosedExt(app, value1, value2, value3, value4);
        }
    }

}
