/*
 * Deferred onSessionUpdate call carrying the session, two ints and the category array; run on the
 * dispatcher's handler thread, it is skipped if the listener is null.
 */
package unnamed;

class PackagesChangedTask implements Runnable {
    final AsyncStatusDispatcher owner;
    final RtpSession app;
    final int arg1;
    final int arg2;
    final AudioCategory[] packages;

    PackagesChangedTask(AsyncStatusDispatcher nc, RtpSession extended,
            int windowId, int opcode, AudioCategory[] value) {
        super();
        owner = nc;
        app = extended;
        arg1 = windowId;
        arg2 = opcode;
        packages = value;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onSessionUpdate(app, arg1, arg2, packages);
        }
    }
}
