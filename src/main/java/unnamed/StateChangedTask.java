/*
 * Deferred onSessionOpened call carrying the session and two ints, replayed on the dispatcher's
 * handler thread unless the listener is null.
 */
package unnamed;

class StateChangedTask implements Runnable {
    final AsyncStatusDispatcher owner;
    final RtpSession app;
    final int arg1;
    final int arg2;

    StateChangedTask(AsyncStatusDispatcher apr, RtpSession aapplication,
            int narg1, int narg2) {
        super();
        owner = apr;
        app = aapplication;
        arg1 = narg1;
        arg2 = narg2;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onSessionOpened(app, arg1, arg2);
        }
    }
}
