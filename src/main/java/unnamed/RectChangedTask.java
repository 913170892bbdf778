/*
 * Deferred onSessionOpenedExt call holding the session and four ints in their original order; run
 * on the dispatcher's handler thread, it does nothing when the listener is null.
 */
package unnamed;

class RectChangedTask implements Runnable {
    final AsyncStatusDispatcher owner;
    final RtpSession app;
    final int value1;
    final int value2;
    final int value3;
    final int value4;

    RectChangedTask(AsyncStatusDispatcher apr, RtpSession extended, int a,
            int b, int r, int c) {
        super();
        owner = apr;
        app = extended;
        value1 = a;
        value2 = b;
        value3 = r;
        value4 = c;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onSessionOpenedExt(app, value1, value2, value3, value4);
        }
    }
}
